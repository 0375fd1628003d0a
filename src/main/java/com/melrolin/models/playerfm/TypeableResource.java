/*
 * Base type whose "type" field picks the subclass during deserialization.
 */
package com.melrolin.models.playerfm;

public class  TypeableResource {

    public String type;
	
	
	public TypeableResource() {
		
	}

}
