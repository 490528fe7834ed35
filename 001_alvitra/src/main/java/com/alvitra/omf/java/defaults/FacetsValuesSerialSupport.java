/*
 * Stores a FacetsValues collection as an int size followed by each element in iteration order.
 * instantiate rebuilds it by reading the size and then that many elements, adding them in the
 * order read.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.cli.ds.collection.FacetsValues;
import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Custom JSerialSupport to efficiently store FacetsValues instances.
 */
public class FacetsValuesSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			FacetsValues values = (FacetsValues)serializable;
			
			// The size tells instantiate how many elements to read back; three elements write 3
			// and then the three encoded elements.
			target.writeInt(values.size());
			
			Iterator<Object> itrValues = values.iterator();
			while (itrValues.hasNext()) {
				serialize(serializer, itrValues.next(), target);
			}
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			FacetsValues values = new FacetsValues();

			int count = source.readInt();

			for (int idxObject=0; idxObject < count; idxObject++) {
				// Each call consumes exactly one element's encoding, so the loop must run exactly
				// count times to leave the stream positioned just after this object.
				values.add(deserialize(serializer, source));
			}
			return values;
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
