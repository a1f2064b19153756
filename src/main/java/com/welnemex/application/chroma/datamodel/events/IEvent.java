package com.welnemex.application.chroma.datamodel.events;

/**
 * An interface to describe a type that is a bus event.
 */
public interface IEvent {
}
