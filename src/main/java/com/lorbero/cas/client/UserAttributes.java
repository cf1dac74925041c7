/*
 * Holds named, multi-valued user attributes as string arrays in one serializable map, where
 * setAttributes replaces a name's values and addAttribute appends one value to them.
 */
package com.lorbero.cas.client;

import java.io.Serializable;
import java.util.HashMap;

public class UserAttributes implements Serializable 
{
	/**
	 * Raw map from attribute name to String[]; an absent name makes getAttributes return null.
	 */
	private HashMap attributes = new HashMap();
	
	public String[] getAttributes( String name )
	{
		return (String[])attributes.get( name );
	}

	public String[] getKeys()
	{
		return (String[])attributes.keySet().toArray( new String[attributes.size()] );
	}	
	
	public void setAttributes( String name, String[] values )
	{
		attributes.put( name, values );
	}
	
	/**
	 * Appends by copying into a new array one longer, e.g. [a] plus b stores [a, b]; a new name
	 * gets a one-element array.
	 */
	public void addAttribute( String name, String value )
	{
		if ( attributes.containsKey( name ) )
		{
			String[] old = getAttributes( name );
			String[] values = new String[ old.length + 1 ];
			for ( int i = 0; i < old.length; i++ )
			{
				values[i] = old[i];
			}
			values[ old.length ] = value;
			setAttributes( name, values );
		}
		else
		{
			String[] values = new String[1];
			values[0] = value;
			setAttributes( name, values );
		}
	}
	
	public int size()
	{
		return attributes.size();
	}
	
}
