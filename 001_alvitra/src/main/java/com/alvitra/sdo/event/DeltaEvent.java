package com.alvitra.sdo.event;

import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.sdo.DeltaEventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.utils.SDOUtils;

import java.util.List;
import java.util.Map;

/**
* <code>DeltaEvent</code> is a concrete class implementing <code>DeltaEventDatagram</code>.
* It represents an event with two data images - before change image (<b><code>beforeImage</code></b>) and
* after change image (<b><code>afterImage</code></b>).
* <p>
* <b>Constructors</b>
* <ul>
* <li> <code>DeltaEvent()</code> - default
* <li> <code>DeltaEvent(String eventId)</code> - construction with the specified event id
* </ul>
* <p><code>afterImage</code> is used as the acknowledgement data of this event.
*/
public final class DeltaEvent extends AbstractPayloadEvent implements DeltaEventDatagram, PayloadEvent
{
// transient
protected transient Class dataClass = null;

// entries
protected Object beforeImage = null;
protected Object afterImage = null;

// constants
private static final String BEFORE_IMAGE = "//beforeImage/";
private static final String AFTER_IMAGE = "//afterImage/";


// ---
// constructor
// ---

/**
* Default constructor.
*/
protected DeltaEvent()
{
}

/**
* Event id-specific construction.
* @param eventId Event id.
* @throws SDOFormatException Illegal eventId.
*/
protected DeltaEvent(String eventId) throws SDOFormatException
{
super(eventId);
}


// ------
// public getters/setters
// ------

//--------------------------------------------------------
  // Payload as data implementation
  //--------------------------------------------------------

/**
* Return the class of the payload.
* @return The payload class.
*/
@Override
public Class getPayloadClass()
{
if (dataClass == null)
   {
   // The before image wins when both are set; with neither set the class stays null and the lookup
   // is retried on the next call.
   if (beforeImage != null)
      {
      dataClass = beforeImage.getClass();
      }
   else if (afterImage != null)
      {
      dataClass = afterImage.getClass();
      }
   }
return dataClass;
}//getPayloadClass

//--------------------------------------------------------
  // BeforeImage
  //--------------------------------------------------------

/**
* Get the data object representing the image before a change occurred.
* @return The data object representing the before image.
* @throws SecurityViolationException Illegal data access security mechanism.
* @throws SDOException Error cloning data.
*/
@Override
public Object getBeforeImage()
   throws SecurityViolationException, SDOException
{
assertReadAccess();
// The images are cloned before the field is read, so the returned object is the fresh clone rather
// than the stored one; any clone failure surfaces as SDOException.
cloneReturnData();
return beforeImage;
}//getBeforeImage

/**
* Set the data object representing the image before a change occurred.
* @param newImage Data object to be placed in the beforeImage field.
* @throws SDOException Null image or illegal state.
* @throws SecurityViolationException Illegal data access security mechanism.
*/
@Override
public synchronized void setBeforeImage(Object newImage)
   throws SDOException, SecurityViolationException
{
if (newImage == null)
   {
   throw new SDOException("Before image object is null.");
   }
assertState();
assertWriteAccess();
// The type check runs before any field changes, so a rejected image leaves both the images and
// dataClass untouched.
checkPayloadType(this, newImage);
// The payload class follows whichever image was set last, so setting images of different classes
// leaves dataClass matching only the newer one.
if (dataClass != newImage.getClass())
   {
   dataClass = newImage.getClass();
   }
beforeImage = newImage;
}//setBeforeImage

//--------------------------------------------------------
  // AfterImage
  //--------------------------------------------------------

/**
* Get the data object representing the image after a change occurred.
* @return The data object representing the after image.
* @throws SecurityViolationException Illegal data access security mechanism.
* @throws SDOException Error cloning data.
*/
@Override
public Object getAfterImage()
   throws SecurityViolationException, SDOException
{
assertReadAccess();
cloneReturnData();
return afterImage;
}//getAfterImage

/**
* Set the data object representing the image after a change occurred.
* @param newImage Data object to be placed in the afterImage field.
* @throws SDOException Null image or illegal state.
* @throws SecurityViolationException Illegal data access security mechanism.
*/
@Override
public synchronized void setAfterImage(Object newImage)
   throws SDOException, SecurityViolationException
{
if (newImage == null)
   {
   throw new SDOException("After image object is null.");
   }
assertState();
assertWriteAccess();
checkPayloadType(this, newImage);
if (dataClass != newImage.getClass())
   {
   dataClass = newImage.getClass();
   }
afterImage = newImage;
}//setAfterImage


// ------
// public utilities
// ------

//--------------------------------------------------------
// Datagram Comparison
//--------------------------------------------------------

/**
* Get a boolean setting representing equality of before and after images.
*
* @return true if both images are null or beforeImage equals afterImage
*/
@Override
public boolean equals()
{
// Compares the two images of this event with each other, not with another event; two null images
// count as equal.
return beforeImage == null ? afterImage == null : beforeImage.equals(afterImage);
}//equals

//--------------------------------------------------------
// Deltas
//--------------------------------------------------------

/**
* Not implemented; always returns null.
*
* @return null.
*/
@Override
public List<String> getDeltaElements()
{
return null;
}//getDeltaElements

/**
* Not implemented; always returns null.
*
* @return null.
*/
@Override
public Map<String, Object> getDeltas()
{
return null;
}//getDeltas


// ------
// protected/private utilities
// ------

//--------------------------------------------------------
// Clone
//--------------------------------------------------------

/**
* Clone each of the image fields with SDOUtils.clone.
*/
@Override
protected void doCloneReturnData() throws SDOException
{
// Both images are replaced by their clones, and a null image stays null; if the second clone
// fails, the first image has already been replaced.
beforeImage = SDOUtils.clone(beforeImage);
afterImage = SDOUtils.clone(afterImage);
}//doCloneReturnData


//--------------------------------------------------------
  // Implement PayloadEvent abstract methods
  //--------------------------------------------------------

/**
* Used by the framework to determine if the Acknowledgement level is satisfied.
*
* @return The after image.
* @throws SecurityViolationException Illegal data access security mechanism.
* @throws SDOException Error cloning the payload data.
*/
@Override
protected Object getAcknowledgementData()
   throws SecurityViolationException, SDOException
{
// The after image is the acknowledgement data, so it goes through the same read-access check and
// cloning as getAfterImage.
return getAfterImage();
}


// ------
// Field Path Methods
// ------

/**
* Getter of class type corresponding to an SDR path.
*
* @param sdrPath Simple Data Object relative path, starting with //beforeImage or //afterImage.
* @return The image class for the image paths themselves, otherwise the class of the addressed field.
* @throws SDOPropertyException Both images are null or invalid SDR path format.
* @throws TypeAnalyzerException Type Analyzer failure.
*/
@Override
protected Class getPropertyClass(String sdrPath)
   throws SDOPropertyException, TypeAnalyzerException
{
// establish class for the payload container
if (dataClass == null)
   {
   if (beforeImage != null)
      {
      dataClass = beforeImage.getClass();
      }
   else if (afterImage != null)
      {
      dataClass = afterImage.getClass();
      }
   else
      {
      // A path lookup needs at least one image to learn the payload class; with both images null
      // no path can be resolved.
      throw new SDOPropertyException("Image objects are null.");
      }
   }

// handle paths
if (sdrPath.equals("//beforeImage"))
   {
   // Both image paths resolve to the same class because the two images share one payload class.
   return dataClass;
   }
else if (sdrPath.equals("//afterImage"))
   {
   return dataClass;
   }
else if (sdrPath.startsWith(BEFORE_IMAGE))
   {
   // The image prefix is stripped and the rest is re-rooted, so "//beforeImage/a/b" is looked up
   // as "//a/b" on the payload class.
   return TypeAnalyzerFactory.getInstance().createTypeAnalyzer().getFieldClass(dataClass, "//" + sdrPath.substring(BEFORE_IMAGE.length()));
   }
else if (sdrPath.startsWith(AFTER_IMAGE))
   {
   return TypeAnalyzerFactory.getInstance().createTypeAnalyzer().getFieldClass(dataClass, "//" + sdrPath.substring(AFTER_IMAGE.length()));
   }
// Reached for any path that names neither image, including "//beforeImage" with extra text and no
// slash.
throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
}//getPropertyClass


// ------
// de/serialization methods
// ------

private Object readResolve()
{
// dataClass is transient and so is null after deserialization; it is rebuilt here with the same
// before-then-after preference as getPayloadClass.
if (beforeImage != null)
   {
   dataClass = beforeImage.getClass();
   }
else if (afterImage != null)
   {
   dataClass = afterImage.getClass();
   }
return this;
}//readResolve


// ------
// java.lang.Object methods
// ------

@Override
public boolean equals(Object other)
{
// Both images are compared with SDOUtils.equals on top of the base-class equality check.
return this == other || other instanceof DeltaEvent &&
         super.equals(other) &&
         SDOUtils.equals(beforeImage, ((DeltaEvent)other).beforeImage) &&
         SDOUtils.equals(afterImage, ((DeltaEvent)other).afterImage);
}


}//DeltaEvent
