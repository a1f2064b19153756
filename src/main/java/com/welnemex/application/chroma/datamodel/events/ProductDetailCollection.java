/*
 * An ArrayList of RemoteProductDetail that can itself be posted as a bus event.
 */
package com.welnemex.application.chroma.datamodel.events;

import com.welnemex.application.chroma.datamodel.v2.RemoteProductDetail;

import java.util.ArrayList;

public class ProductDetailCollection extends ArrayList<RemoteProductDetail> implements IEvent {
}
