/*
 * LOB handle identified by a numeric id plus file metadata. length sends a LOB length request,
 * built by the flob result factory, through the session and returns the reported block length. The
 * CLOB and BLOB adapters share this id and delegate both length and the factory back to this
 * object, and the BLOB adapter also returns this object from getFlobData. initialize copies
 * metadata from another FlobData but keeps an autotag that is already set.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.result.ResultLobFactory;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.session.SessionInterface;

public class FlobDataID implements FlobData {

  private long id;
  private String filename;
  private String charset;
  private String location;
  private Boolean autotag;
  /**
   * Defaults for the id-only constructor: not linked, managed, valid, usage count 0, autotag null.
   */
  private boolean  linked = false;
  private long size;
  private boolean isManaged = true;
  private int usageCount;
  private boolean isValid = true;

  public FlobDataID(long id) {
    this.id = id;
  }

  public FlobDataID(long flobId, String filename, String charset, String location, Boolean autotag, boolean linked, boolean isManaged, boolean isValid){
    // Without a usage count, -1 is stored.
    this(flobId, filename, charset, location, autotag, linked, isManaged, -1, isValid);
  }

  public FlobDataID(long flobId, String filename, String charset, String location, Boolean autotag, boolean linked, boolean isManaged, int usageCount, boolean isValid){
    this(flobId);
    this.filename = filename;
    this.charset = charset;
    this.location = location;
    this.autotag = autotag;
    this.linked = linked;
    this.isManaged = isManaged;
    this.usageCount = usageCount;
    this.isValid = isValid;
  }

  public void initialize(FlobData flobData) {
    this.filename = flobData.getFilename();
    this.charset = flobData.getCharset();
    this.location = flobData.getLocation();
    // Only a null autotag is taken from the source, so one set earlier via the constructor or
    // setAutotag survives.
    if(this.autotag == null) {
      this.autotag = flobData.getAutotag();
    }
    this.linked = flobData.getLinked();
    this.isManaged = flobData.isManaged();
    this.isValid = flobData.isValid();
  }

  //-- FlobData interface
  @Override
  public long getId() {
    return id;
  }

  @Override
  public boolean isBinary() {
    // Always true, even though getClobAdapter offers a character view.
    return true;
  }

  @Override
  public String getFilename() {
    return filename;
  }

  @Override
  public String getCharset() {
    return charset;
  }

  @Override
  public String getLocation() {
    return location;
  }

  public void setLocation(String location) { this.location = location; }

  @Override
  public Boolean getAutotag() {
    return autotag;
  }

  public void setAutotag(Boolean autotag) {
    this.autotag = autotag;
  }

  @Override
  public boolean getLinked() {
    return linked;
  }

  @Override
  public boolean isManaged() {
    return isManaged;
  }

  public long getSize() {
    return size;
  }

  public int getUsageCount() {
    return usageCount;
  }

  @Override
  public boolean isValid() {
    return isValid;
  }

  @Override
  public ClobData getClobAdapter() {
    // The anonymous subclass routes factory and length calls to this object, so both views report
    // the same length for the same id.
    return new AbstractClobDataID(id) {

      @Override
      protected ResultLobFactory getResultLobFactory() {
        return FlobDataID.this.getResultLobFactory();
      }

      @Override
      public long length(SessionInterface session) {
        return FlobDataID.this.length(session);
      }
    };
  }

  @Override
  public BlobDataID getBlobAdapter() {
    // Declared as BlobDataID, narrower than the interface's BlobData, so callers get the adapter's
    // getFlobData without casting.
    return new FlobDataBlobAdapter(id) {
      @Override
      protected ResultLobFactory getResultLobFactory() {
        return FlobDataID.this.getResultLobFactory();
      }

      @Override
      public long length(SessionInterface session) {
        return FlobDataID.this.length(session);
      }

      @Override
      public FlobData getFlobData() {
        return FlobDataID.this;
      }
    };
  }

  /**
   * Lets code holding only a BlobDataID recover the owning FlobData.
   */
  public static abstract class FlobDataBlobAdapter extends BlobDataID {
    public FlobDataBlobAdapter(long id) {
      super(id);
    }

    public abstract FlobData getFlobData();
  }

  @Override
  public long length(SessionInterface session) {
    // Request, execute, then rethrow the result's exception on error; otherwise the result is read
    // as a ResultLob and its block length returned.
    ResultLob resultOut = getResultLobFactory().newLobGetLengthRequest(id);
    Result resultIn     = session.execute(resultOut);

    if (resultIn.isError()) {
      throw resultIn.getException();
    }
    return ((ResultLob) resultIn).getBlockLength();
  }

  /**
   * Protected so subclasses can swap the factory; both adapters call through this method, so an
   * override reaches them too.
   */
  protected ResultLobFactory getResultLobFactory() {
    return ResultLobFactoryFactory.getFlobResultFactory();
  }
}
