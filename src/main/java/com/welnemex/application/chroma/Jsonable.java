/*
 * Contract for objects that convert themselves to and from a Gson JsonElement.
 */
package com.welnemex.application.chroma;

import com.google.gson.JsonElement;

public interface Jsonable {

	void fromJSON(JsonElement jsonElement);
	JsonElement toGSON();

}
