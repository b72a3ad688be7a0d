/*
 * Binds a property that holds a JSON string to a JSONMap value. Reading parses the string, and
 * writing stores the map's toString form back on the content. Values are wrapped in a private
 * JSONMap subclass whose mutators throw, so a new value has to go through setValue rather than
 * changing the map in place.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.common.util.JSONMap;
import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class JSONPropertyBinding extends AbstractPropertyBinding {

    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    public JSONPropertyBinding(ContentDescriptor pContentDescriptor,
                               PropertyDescriptor pPropertyDescriptor, Object pContext) {
        super(pContentDescriptor, pPropertyDescriptor, pContext);
    }

	public boolean isEmpty() {
		JSONMap value = getValue();
		// Both a missing value and a map without entries count as empty.
		return value == null || value.isEmpty();
	}

	/**
	 * Accepts a content bean or a raw JSON string. Any other bean, a blank string, or JSON
	 * rejected with IllegalArgumentException gives a null value; the rejected JSON also logs a
	 * warning.
	 */
	public void readImpl(Object pBean) throws Exception {
		// Use the binding bean's JSON string
		String jsonValue = null;
		if (pBean instanceof ContentBase) {
			ContentBase content = (ContentBase) pBean;
			jsonValue = (String) content.getProperty(getPropertyDescriptor());
		} else if (pBean instanceof String) {
			jsonValue = (String) pBean;
		}

		UnmodifiableJSONMap jsonMap = null;

        if (StringUtils.isNotBlank(jsonValue)) {
			try {
        		jsonMap = new UnmodifiableJSONMap(jsonValue);
    		} catch (IllegalArgumentException e) {
    		    mLogger.log(Level.WARNING, "Error while creating a json map." + e.getMessage());
    		}
    	}
		setValueNoBindingEvent(jsonMap);
	}

	public void writeImpl(Object pBean) throws Exception {
		// Beans that are not ContentBase are left untouched.
		if (pBean instanceof ContentBase) {
			ContentBase content = (ContentBase) pBean;
			content.setProperty(getPropertyDescriptor(), getDomainValue());
		}
    }

	/**
	 * Maps and strings are wrapped, and a string that cannot be parsed lets the constructor's
	 * exception through. Any other non-null type throws IllegalArgumentException, and null clears
	 * the value.
	 */
	public void setValue(Object pValue) {
		if (pValue instanceof UnmodifiableJSONMap) {
			super.setValue(pValue);
		} else if (pValue instanceof Map) {
			super.setValue(new UnmodifiableJSONMap((Map) pValue));
		} else if (pValue instanceof String) {
			super.setValue(new UnmodifiableJSONMap((String) pValue));
		} else if (pValue != null) {
			throw new IllegalArgumentException("Illegal value: " + pValue);
		} else {
			super.setValue(null);
		}
	}

	public JSONMap getValue() {
		return (JSONMap) super.getValue();
	}

	/**
	 * Serialised with toString; null when there is no value.
	 */
	public String getDomainValue() {
        JSONMap value = getValue();
        if (value != null) {
        	return value.toString();
        }
        return null;
    }

    private static class UnmodifiableJSONMap extends JSONMap {
		public UnmodifiableJSONMap(String pJSONString) {
			super(pJSONString);
		}

		public UnmodifiableJSONMap(Map<String, ?> pMap) {
			super((Map) pMap);
		}

		public void clear() {
			throw new UnsupportedOperationException();
		}

		public Object put(String pKey, Object pValue) {
			throw new UnsupportedOperationException();
		}

		public void putAll(Map<? extends String, ?> pMap) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Nested maps and lists are wrapped again on every get, so children reached through get
		 * are read-only too.
		 */
		public Object get(Object pKey) {
			Object thing = super.get(pKey);
			if (thing instanceof Map) {
				return new UnmodifiableJSONMap((Map) thing);
			} else if (thing instanceof List) {
				return Collections.unmodifiableList((List) thing);
			}
			return thing;
		}

		/**
		 * The nested map is wrapped, so it rejects put, putAll and clear like its parent.
		 */
		public JSONMap getAsMap(String pKey) {
			Map<String, ?> map = getAs(Map.class, pKey);
			return new UnmodifiableJSONMap(map);
		}

		public JSONList getAsList(String pKey) {
			List list = getAs(List.class, pKey);
			return new JSONList(list);
		}
	}
}
