package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.json.utils.TokenizedJson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Custom JSerialSupport to efficiently store TokenizedJson instances.
 */
public class TokenizedJsonSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes the display type, then a 4-byte count followed by key and value for each entry in
	 * insertion order. Nested nodes are TokenizedJson values and go through this support again.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			TokenizedJson json = (TokenizedJson)serializable;
			
			serialize(serializer, json.getDisplayType(), target);
			target.writeInt(json.size());
			
			Map.Entry<TokenizedJson.TokenizedJsonKey, TokenizedJson.TokenizedJsonValue> pair = null;
			Iterator<Map.Entry<TokenizedJson.TokenizedJsonKey, TokenizedJson.TokenizedJsonValue>> itrPairs = json.entrySet().iterator();
			while (itrPairs.hasNext()) {
				
				pair = itrPairs.next();
				serialize(serializer, pair.getKey(), target);
				serialize(serializer, pair.getValue(), target);
				
			}
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			TokenizedJson json = new TokenizedJson();
			json.setDisplayType((TokenizedJson.DisplayType)deserialize(serializer, source));

			int count = source.readInt();

			for (int idxPair=0; idxPair < count; idxPair++) {
				// The key is read before the value, matching the order used when writing.
				TokenizedJson.TokenizedJsonKey key = (TokenizedJson.TokenizedJsonKey)deserialize(serializer, source);
				json.put(key, (TokenizedJson.TokenizedJsonValue)deserialize(serializer, source));
			}
			return json;
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
