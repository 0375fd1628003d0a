/*
 * Gson deserializer that reads the "type" string of a JSON object and delegates to Series, Channel
 * or Episode. That lets a field declared as TypeableResource hold the concrete subclass.
 */
package com.melrolin.models.playerfm;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class TypeableResourceGsonAdapter implements JsonDeserializer<TypeableResource> {
	



	@Override
	public TypeableResource deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		
		
        JsonObject jsonObject = json.getAsJsonObject();
        // Expects "type" to be a JSON primitive; the comparisons below are case-sensitive.
        String type = ((JsonPrimitive) jsonObject.get("type")).getAsString();
        
        Class<?> klass = null;

        if ( type.equals("series") ) {
            klass = Series.class;
        } else if (type.equals("channel") ) {
            klass = Channel.class;
        } else if (type.equals("episode") ) {
            klass = Episode.class;
        }
        
        // An unrecognised type becomes a null element rather than a parse error.
        if (klass == null) {
            return null;
        }
        return context.deserialize(jsonObject, klass); 
		
	}
	
}
