/*
 * File-backed LOB data: file metadata, link, managed and valid flags, and CLOB and BLOB adapter
 * views.
 */
package com.alvitra.ds.types;

public interface FlobData extends LobData {

  String getFilename();
  String getCharset();
  String getLocation();

  Boolean getAutotag();

  boolean getLinked();
  boolean isManaged();
  boolean isValid();

  ClobData getClobAdapter();
  BlobData getBlobAdapter();
}
