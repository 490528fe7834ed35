package com.alvitra.sef.security;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.vcard.PhoneUse;
import com.alvitra.sdo.vcard.Photo;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.dispatcher.AbstractSystemStore;

import java.sql.SQLException;

/**
 * A store for holding system VCard information.
 */
class VCardStore
extends AbstractSystemStore {

  /**
   * The name of the table holding information for user VCards:
   */
  private static final String VCARD_TABLE_NAME = "VCARD";

  /**
   * The name of the table holding information for user VCards photos:
   */
  private static final String VCARD_PHOTO_TABLE_NAME = "VCARD_PHOTO";

  /**
   * Create a VCard store.
   */
  VCardStore()
  throws Exception {
  }

  /**
   * @see AbstractSystemStore#initAccessor
   */
  @Override
  protected void initAccessor()
  throws Exception {
    // Each table is created only when it is not already present, so repeated initialization keeps
    // existing data. The column order defined here is the order the INSERT statements rely on.
    if (accessor.lookupCollection(VCARD_TABLE_NAME) == null) {
      SLResponse response = accessor.invokeLanguageRequest(
        "CREATE PERSISTENT TABLE "+VCARD_TABLE_NAME+"("+
          "USER_NAME"      +" varchar(255), "+
          "FN"             +" varchar(255), "+
          "N_FAMILY"       +" varchar(255), "+
          "N_GIVEN"        +" varchar(255), "+
          "N_MIDDLE"       +" varchar(255), "+
          "NICKNAME"       +" varchar(255), "+
          "URL"            +" varchar(255), "+
          "BDAY"           +" varchar(32), "+
          "AGE"            +" varchar(3), "+
          "GENDER"         +" varchar(32), "+
          "MARITALSTATUS"  +" varchar(32), "+
          "LOCATION"       +" varchar(255), "+
          "WORKCELL"       +" varchar(32), "+
          "HOMECELL"       +" varchar(32), "+
          "ORG_ORGNAME"    +" varchar(255), "+
          "ORG_ORGUNIT"    +" varchar(255), "+
          "TITLE"          +" varchar(255), "+
          "ROLE"           +" varchar(255), "+
          "TEL_WORK_VOICE" +" varchar(32), "+
          "TEL_WORK_FAX"   +" varchar(32), "+
          "TEL_WORK_MSG"   +" varchar(32), "+
          "TEL_WORK_PAGER" +" varchar(32), "+
          "TEL_WORK_CELL"  +" varchar(32), "+
          "ADR_WORK_EXTADD"+" varchar(255), "+
          "ADR_WORK_STREET"+" varchar(255), "+
          "ADR_WORK_LOCALITY"+" varchar(255), "+
          "ADR_WORK_REGION"+" varchar(255), "+
          "ADR_WORK_PCODE" +" varchar(16), "+
          "ADR_WORK_CTRY"  +" varchar(255), "+
          "ADR_WORK_COUNTRY"+" varchar(255), "+
          "TEL_HOME_VOICE" +" varchar(32), "+
          "TEL_HOME_FAX"   +" varchar(32), "+
          "TEL_HOME_MSG"   +" varchar(32), "+
          "TEL_HOME_PAGER" +" varchar(32), "+
          "TEL_HOME_CELL"  +" varchar(32), "+
          "ADR_HOME_EXTADD"+" varchar(255), "+
          "ADR_HOME_STREET"+" varchar(255), "+
          "ADR_HOME_LOCALITY"+" varchar(255), "+
          "ADR_HOME_REGION"+" varchar(255), "+
          "ADR_HOME_PCODE" +" varchar(32), "+
          "ADR_HOME_CTRY"  +" varchar(255), "+
          "ADR_HOME_COUNTRY"+" varchar(255), "+
          "EMAIL_HOME"     +" varchar(255), "+
          "EMAIL_WORK"     +" varchar(255), "+
          "JABBERID"       +" varchar(255), "+
          "DESC"           +" varchar(255) " +
        ")");
      checkWithException(response,"Creation of table '"+VCARD_TABLE_NAME+"'");
    }
    // Photos are kept in their own table, keyed by the same lower-cased USER_NAME, which keeps the
    // large PHOTO column out of the main row.
    if (accessor.lookupCollection(VCARD_PHOTO_TABLE_NAME) == null) {
      SLResponse response = accessor.invokeLanguageRequest(
        "CREATE PERSISTENT TABLE "+VCARD_PHOTO_TABLE_NAME+"("+
          "USER_NAME" +" varchar(255), "+
          "TYPE"      +" varchar(32), "+
          "PHOTO"     +" varchar(65536) "+
        ")");
      // A failure is raised as the store's exception class with error code 6100 and the operation
      // text.
      checkWithException(response,"Creation of table '"+VCARD_PHOTO_TABLE_NAME+"'");
    }
  }

  /**
   * Get vCard table in a rowset.
   *
   * @return A rowset.
   */
  RowSet getVCardTable() {
    return getTable(VCARD_TABLE_NAME);
  }

  /**
   * Write given rowset into vcard table.
   *
   * @param rs A rowset.
   * @throws SQLException A structure mismatch.
   */
  void setVCardTable(RowSet rs)
  throws SQLException {
    setTable(VCARD_TABLE_NAME,rs);
  }

  /**
   * Get vCardPhoto table in a rowset.
   *
   * @return A rowset.
   */
  RowSet getVCardPhotoTable() {
    return getTable(VCARD_PHOTO_TABLE_NAME);
  }

  /**
   * Write a rowset into vcardPhoto table.
   *
   * @param rs A rowset.
   * @throws SQLException A structure mismatch.
   */
  void setVCardPhotoTable(RowSet rs)
  throws SQLException {
    setTable(VCARD_PHOTO_TABLE_NAME,rs);
  }

  /**
   * Create user vCard entry in the database.
   *
   * @param username The user name.
   * @param vcard The initial vCard information.
   * @throws SecurityManagerException Something went wrong.
   */
  synchronized void createVCard(String username, vCard vcard)
  throws SecurityManagerException {
    // The values are positional and must follow the column order of the CREATE TABLE in
    // initAccessor exactly: 47 columns, starting with USER_NAME. Adding or reordering a column
    // means changing the schema, this INSERT, the UPDATE in setVCard and the reader in
    // getVCard(RowSet) together.
    SLResponse response = invokeStatement(
      "INSERT INTO "+VCARD_TABLE_NAME+" VALUES("+
        "'"+toString(username.toLowerCase())+"', "+
        "'"+toString(vcard.getFullName())+"', "+
        "'"+toString(vcard.getName() != null ? vcard.getName().getFamilyName()   : null)+"', "+ 
        "'"+toString(vcard.getName() != null ? vcard.getName().getGivenName()    : null)+"', "+
        "'"+toString(vcard.getName() != null ? vcard.getName().getMiddleName()   : null)+"', "+ 
        "'"+toString(vcard.getNickName())+"', "+
        "'"+toString(vcard.getURL())+"', "+
        "'"+toString(vcard.getBirthday())+"', "+
        "'"+toString(vcard.getAge())+"', "+
        "'"+toString(vcard.getGender())+"', "+
        "'"+toString(vcard.getMaritalStatus())+"', "+
        "'"+toString(vcard.getLocation())+"', "+
        "'"+toString(vcard.getWorkCell())+"', "+
        "'"+toString(vcard.getHomeCell())+"', "+
        "'"+toString(vcard.getOrganization() != null ? vcard.getOrganization().getOrganizationName() : null)+"', "+
        "'"+toString(vcard.getOrganization() != null ? vcard.getOrganization().getOrganizationUnit() : null)+"', "+
        "'"+toString(vcard.getTitle())+"', "+
        "'"+toString(vcard.getRole())+"', "+
        "'"+toString(vcard.getWorkPhone(PhoneUse.VOICE) != null ? vcard.getWorkPhone(PhoneUse.VOICE).getNumber() : null)+"', "+
        "'"+toString(vcard.getWorkPhone(PhoneUse.FAX) != null ? vcard.getWorkPhone(PhoneUse.FAX).getNumber() : null)+"', "+
        "'"+toString(vcard.getWorkPhone(PhoneUse.MSG) != null ? vcard.getWorkPhone(PhoneUse.MSG).getNumber() : null)+"', "+
        "'"+toString(vcard.getWorkPhone(PhoneUse.PAGER) != null ? vcard.getWorkPhone(PhoneUse.PAGER).getNumber() : null)+"', "+
        "'"+toString(vcard.getWorkPhone(PhoneUse.CELL) != null ? vcard.getWorkPhone(PhoneUse.CELL).getNumber() : null)+"', "+
        "'"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getExtendedAddress() : null)+"', "+
        "'"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getStreet() : null)+"', "+
        "'"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getLocality() : null)+"', "+
        "'"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getRegion() : null)+"', "+
        "'"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getPostalCode() : null)+"', "+
        "'"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getCountry() : null)+"', "+
        "'"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getCountry2() : null)+"', "+
        "'"+toString(vcard.getHomePhone(PhoneUse.VOICE) != null ? vcard.getHomePhone(PhoneUse.VOICE).getNumber() : null)+"', "+
        "'"+toString(vcard.getHomePhone(PhoneUse.FAX) != null ? vcard.getHomePhone(PhoneUse.FAX).getNumber() : null)+"', "+
        "'"+toString(vcard.getHomePhone(PhoneUse.MSG) != null ? vcard.getHomePhone(PhoneUse.MSG).getNumber() : null)+"', "+
        "'"+toString(vcard.getHomePhone(PhoneUse.PAGER) != null ? vcard.getHomePhone(PhoneUse.PAGER).getNumber() : null)+"', "+
        "'"+toString(vcard.getHomePhone(PhoneUse.CELL) != null ? vcard.getHomePhone(PhoneUse.CELL).getNumber() : null)+"', "+
        "'"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getExtendedAddress() : null)+"', "+
        "'"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getStreet() : null)+"', "+
        "'"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getLocality() : null)+"', "+
        "'"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getRegion() : null)+"', "+
        "'"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getPostalCode() : null)+"', "+
        "'"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getCountry() : null)+"', "+
        "'"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getCountry2() : null)+"', "+
        "'"+toString(vcard.getHomeEMail() != null ? vcard.getHomeEMail().getUserId() : null)+"', "+
        "'"+toString(vcard.getWorkEMail() != null ? vcard.getWorkEMail().getUserId() : null)+"', "+
        "'"+toString(vcard.getJID())+"', "+
        "'"+toString(vcard.getDescription())+"')"
    );
    // The photo row is inserted only after the main row succeeds, so each card has one row in each
    // table. If the photo insert fails, the main row stays behind.
    checkWithException(response,"Creation of vCard",username);
    createPhoto(username,vcard.getPhoto());
  } 

  /**
   * Deletes user vCard entry in the database.
   *
   * @param username The user name.
   */
  synchronized void dropVCard(String username) {
    // The response is not checked here, so deleting a user who has no card fails silently.
    invokeStatement(
      "DELETE FROM "+VCARD_TABLE_NAME+""+
      " WHERE USER_NAME='"+toString(username.toLowerCase())+"'"
    );
    // The photo row is removed together with the card, so the two tables stay paired by USER_NAME.
    dropPhoto(username);
  } 

  /**
   * Tests if user vCard information exists.
   *
   * @param username The user name.
   * @return True if a vCard information exists for user (even if empty).
   */
  boolean existsVCard(String username) {
    // A row is counted as present when the SELECT response is OK. Whether an empty result is OK
    // depends on isOK in the base store.
    return isOK(getVCardResponse(username));
  }

  /**
   * Retrieves vCard information for a specific user.
   *
   * @param username The user name.
   * @return The vCard information, if any exists, null otherwise.
   */
  synchronized vCard getVCard(String username) {
    SLResponse response = getVCardResponse(username);
    if (!isOK(response)) {
      return null;
    }
    // The static overload returns null on a SQLException, and then the next line would fail on a
    // null result.
    vCard result = getVCard(response.getRowSet());
    // The photo lives in a separate table, so it is merged in after the main row. getPhoto never
    // returns null for a user who has no photo row, because it gives an empty Photo instead.
    result.setPhoto(getPhoto(username));
    return result;
  }

  /**
   * Retrieves vCard information from a rowset.
   *
   * @param rs A rowset with vCard information (according to vCard schema).
   * @return The vCard information, if rowset was correct, null otherwise.
   */
  static vCard getVCard(RowSet rs) {
    try {
      vCard result = new vCard();
      // Each column is read with toString() on the raw object, so a column holding null throws
      // NullPointerException. That exception is not caught here, because only SQLException is
      // handled. The write paths store "" for absent values, so the columns read back as empty
      // strings rather than null.
      result.setFullName(rs.getObject("FN").toString()); 
      result.getName().setFamilyName(rs.getObject("N_FAMILY").toString());
      result.getName().setGivenName(rs.getObject("N_GIVEN").toString());
      result.getName().setMiddleName(rs.getObject("N_MIDDLE").toString());
      result.setNickName(rs.getObject("NICKNAME").toString());
      result.setURL(rs.getObject("URL").toString());
      result.setBirthday(rs.getObject("BDAY").toString());
      result.setAge(rs.getObject("AGE").toString());
      result.setGender(rs.getObject("GENDER").toString());
      result.setMaritalStatus(rs.getObject("MARITALSTATUS").toString());
      result.setLocation(rs.getObject("LOCATION").toString());
      result.setWorkCell(rs.getObject("WORKCELL").toString());
      result.setHomeCell(rs.getObject("HOMECELL").toString());
      result.getOrganization().setOrganizationName(rs.getObject("ORG_ORGNAME").toString());
      result.getOrganization().setOrganizationUnit(rs.getObject("ORG_ORGUNIT").toString());
      result.setTitle(rs.getObject("TITLE").toString());
      result.setRole(rs.getObject("ROLE").toString());
      result.getWorkPhone(PhoneUse.VOICE).setNumber(rs.getObject("TEL_WORK_VOICE").toString());
      result.getWorkPhone(PhoneUse.FAX).setNumber(rs.getObject("TEL_WORK_FAX").toString());
      result.getWorkPhone(PhoneUse.MSG).setNumber(rs.getObject("TEL_WORK_MSG").toString());
      result.getWorkPhone(PhoneUse.PAGER).setNumber(rs.getObject("TEL_WORK_PAGER").toString());
      result.getWorkPhone(PhoneUse.CELL).setNumber(rs.getObject("TEL_WORK_CELL").toString());
      result.getWorkAddress().setExtendedAddress(rs.getObject("ADR_WORK_EXTADD").toString());
      result.getWorkAddress().setStreet(rs.getObject("ADR_WORK_STREET").toString());
      result.getWorkAddress().setLocality(rs.getObject("ADR_WORK_LOCALITY").toString());
      result.getWorkAddress().setRegion(rs.getObject("ADR_WORK_REGION").toString());
      result.getWorkAddress().setPostalCode(rs.getObject("ADR_WORK_PCODE").toString());
      result.getWorkAddress().setCountry(rs.getObject("ADR_WORK_CTRY").toString());
      // The second country is read only while the first is null. The first one is set from a
      // column just above, which gets "" and not null for an absent value, so this branch depends
      // on what vCard.setCountry keeps.
      if (result.getWorkAddress().getCountry() == null) {
        result.getWorkAddress().setCountry2(rs.getObject("ADR_WORK_COUNTRY").toString());
      }
      result.getHomePhone(PhoneUse.VOICE).setNumber(rs.getObject("TEL_HOME_VOICE").toString());
      result.getHomePhone(PhoneUse.FAX).setNumber(rs.getObject("TEL_HOME_FAX").toString());
      result.getHomePhone(PhoneUse.MSG).setNumber(rs.getObject("TEL_HOME_MSG").toString());
      result.getHomePhone(PhoneUse.PAGER).setNumber(rs.getObject("TEL_HOME_PAGER").toString());
      result.getHomePhone(PhoneUse.CELL).setNumber(rs.getObject("TEL_HOME_CELL").toString());
      result.getHomeAddress().setExtendedAddress(rs.getObject("ADR_HOME_EXTADD").toString());
      result.getHomeAddress().setStreet(rs.getObject("ADR_HOME_STREET").toString());
      result.getHomeAddress().setLocality(rs.getObject("ADR_HOME_LOCALITY").toString());
      result.getHomeAddress().setRegion(rs.getObject("ADR_HOME_REGION").toString());
      result.getHomeAddress().setPostalCode(rs.getObject("ADR_HOME_PCODE").toString());
      result.getHomeAddress().setCountry(rs.getObject("ADR_HOME_CTRY").toString());
      // This follows the same rule as the work address: the home second country is filled only
      // when the first country reads back as null.
      if (result.getHomeAddress().getCountry() == null) {
        result.getHomeAddress().setCountry2(rs.getObject("ADR_HOME_COUNTRY").toString());
      }
      result.setHomeEMail(rs.getObject("EMAIL_HOME").toString());
      result.setWorkEMail(rs.getObject("EMAIL_WORK").toString());
      result.setJID(rs.getObject("JABBERID").toString());
      result.setDescription(rs.getObject("DESC").toString());
      return result;
    }
    catch (SQLException exception) {
      Trace.logException(VCardStore.class,exception,true);
      return null;
    }
  }

  /**
   * Set vCard information for a particular user.
   *
   * @param username The user name.
   * @param info The user information.
   * @param combine True if information should be combined with existing
   * information, false if information should be overwritten.
   * @throws SecurityManagerException Code 6100 if something went wrong.
   * @throws SQLException If rowset structure mismatch.
   */
  synchronized void setVCard(String username, vCard info, boolean combine)
  throws SecurityManagerException, SQLException {
    vCard vcard;
    // When info is null, every column is reset to an empty string, and so is the photo, because an
    // empty vCard is written.
    if (info == null) {
      vcard = new vCard();
    }
    else if (combine) {
      // In combine mode, the stored card is read first and the new fields are merged onto it. If
      // no stored card exists, the given info is written as it is. Only the synchronized methods
      // are serialized, so this read and the write that follows are atomic only with respect to
      // other synchronized callers.
      vcard = getVCard(username);
      if (vcard != null) {
        vcard.update(info);
      }
      else {
        vcard = info;
      }
    }
    else {
      vcard = info;
    }
    // This UPDATE only changes rows that already exist. A user who never went through createVCard
    // has no row, so the user gets nothing written here and no insert takes place.
    SLResponse response = invokeStatement(
      "UPDATE "+VCARD_TABLE_NAME+" SET "+
        "FN='"        +toString(vcard.getFullName())+"', "+
        "N_FAMILY='"  +toString(vcard.getName() != null ? vcard.getName().getFamilyName()   : null)+"', "+ 
        "N_GIVEN='"   +toString(vcard.getName() != null ? vcard.getName().getGivenName()    : null)+"', "+
        "N_MIDDLE='"  +toString(vcard.getName() != null ? vcard.getName().getMiddleName()   : null)+"', "+ 
        "NICKNAME='"  +toString(vcard.getNickName())+"', "+
        "URL='"       +toString(vcard.getURL())+"', "+
        "BDAY='"      +toString(vcard.getBirthday())+"', "+
        "AGE='"       +toString(vcard.getAge())+"', "+
        "GENDER='"    +toString(vcard.getGender())+"', "+
        "MARITALSTATUS='"+toString(vcard.getMaritalStatus())+"', "+
        "LOCATION='"  +toString(vcard.getLocation())+"', "+
        "WORKCELL='"  +toString(vcard.getWorkCell())+"', "+
        "HOMECELL='"  +toString(vcard.getHomeCell())+"', "+
        "ORG_ORGNAME='" +toString(vcard.getOrganization() != null ? vcard.getOrganization().getOrganizationName() : null)+"', "+
        "ORG_ORGUNIT='" +toString(vcard.getOrganization() != null ? vcard.getOrganization().getOrganizationUnit() : null)+"', "+
        "TITLE='"     +toString(vcard.getTitle())+"', "+
        "ROLE='"      +toString(vcard.getRole())+"', "+
        "TEL_WORK_VOICE='"+toString(vcard.getWorkPhone(PhoneUse.VOICE) != null ? vcard.getWorkPhone(PhoneUse.VOICE).getNumber() : null)+"', "+
        "TEL_WORK_FAX='"  +toString(vcard.getWorkPhone(PhoneUse.FAX) != null ? vcard.getWorkPhone(PhoneUse.FAX).getNumber() : null)+"', "+
        "TEL_WORK_MSG='"  +toString(vcard.getWorkPhone(PhoneUse.MSG) != null ? vcard.getWorkPhone(PhoneUse.MSG).getNumber() : null)+"', "+
        "TEL_WORK_PAGER='"+toString(vcard.getWorkPhone(PhoneUse.PAGER) != null ? vcard.getWorkPhone(PhoneUse.PAGER).getNumber() : null)+"', "+
        "TEL_WORK_CELL='" +toString(vcard.getWorkPhone(PhoneUse.CELL) != null ? vcard.getWorkPhone(PhoneUse.CELL).getNumber() : null)+"', "+
        "ADR_WORK_EXTADD='" +toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getExtendedAddress() : null)+"', "+
        "ADR_WORK_STREET='" +toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getStreet() : null)+"', "+
        "ADR_WORK_LOCALITY='"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getLocality() : null)+"', "+
        "ADR_WORK_REGION='" +toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getRegion() : null)+"', "+
        "ADR_WORK_PCODE='"  +toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getPostalCode() : null)+"', "+
        "ADR_WORK_CTRY='"   +toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getCountry() : null)+"', "+
        "ADR_WORK_COUNTRY='"+toString(vcard.getWorkAddress() != null ? vcard.getWorkAddress().getCountry2() : null)+"', "+
        "TEL_HOME_VOICE='" +toString(vcard.getHomePhone(PhoneUse.VOICE) != null ? vcard.getHomePhone(PhoneUse.VOICE).getNumber() : null)+"', "+
        "TEL_HOME_FAX='"  +toString(vcard.getHomePhone(PhoneUse.FAX) != null ? vcard.getHomePhone(PhoneUse.FAX).getNumber() : null)+"', "+
        "TEL_HOME_MSG='"  +toString(vcard.getHomePhone(PhoneUse.MSG) != null ? vcard.getHomePhone(PhoneUse.MSG).getNumber() : null)+"', "+
        "TEL_HOME_PAGER='"+toString(vcard.getHomePhone(PhoneUse.PAGER) != null ? vcard.getHomePhone(PhoneUse.PAGER).getNumber() : null)+"', "+
        "TEL_HOME_CELL='" +toString(vcard.getHomePhone(PhoneUse.CELL) != null ? vcard.getHomePhone(PhoneUse.CELL).getNumber() : null)+"', "+
        "ADR_HOME_EXTADD='" +toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getExtendedAddress() : null)+"', "+
        "ADR_HOME_STREET='" +toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getStreet() : null)+"', "+
        "ADR_HOME_LOCALITY='"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getLocality() : null)+"', "+
        "ADR_HOME_REGION='" +toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getRegion() : null)+"', "+
        "ADR_HOME_PCODE='"  +toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getPostalCode() : null)+"', "+
        "ADR_HOME_CTRY='"   +toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getCountry() : null)+"', "+
        "ADR_HOME_COUNTRY='"+toString(vcard.getHomeAddress() != null ? vcard.getHomeAddress().getCountry2() : null)+"', "+
        "EMAIL_HOME='"+toString(vcard.getHomeEMail() != null ? vcard.getHomeEMail().getUserId() : null)+"', "+
        "EMAIL_WORK='"+toString(vcard.getWorkEMail() != null ? vcard.getWorkEMail().getUserId() : null)+"', "+
        "JABBERID='"  +toString(vcard.getJID())+"', "+
        "DESC='"+toString(vcard.getDescription())+"'"+
      " WHERE USER_NAME='"+toString(username.toLowerCase())+"'"
    );
    checkWithException(response,"Setting of vCard",username);
    // The photo row is updated separately after the main row has succeeded. If the first update
    // throws, the photo is left unchanged.
    setPhoto(username,vcard.getPhoto());
  } 

  /**
   * Create user vCard photo in the database.
   *
   * @param username The user name.
   * @param photo The user photo information.
   * @throws SecurityManagerException Something went wrong.
   */
  void createPhoto(String username, Photo photo)
  throws SecurityManagerException {
    String type = photo != null ? photo.getType() : null;
    String data = photo != null ? photo.getData() : null;
    SLResponse response = invokeStatement(
      "INSERT INTO "+VCARD_PHOTO_TABLE_NAME+" VALUES("+
        "'"+toString(username.toLowerCase())+"', "+
        "'"+toString(type)+"', "+
        "'"+toString(data != null ? data.replace("\n","").replace("\r","") : null)+"')");
    checkWithException(response,"Creation of vCard photo",username);
  }

  /**
   * Delete user vCard photo in database.
   *
   * @param username The user name.
   */
  void dropPhoto(String username) {
    invokeStatement(
      "DELETE FROM "+VCARD_PHOTO_TABLE_NAME+""+
      " WHERE USER_NAME='"+toString(username.toLowerCase())+"'"
    );
  }

  /**
   * Get an eventual photo in VCard related to a particular user.
   *
   * @param username The user name.
   * @return The photo information for user.
   */
  Photo getPhoto(String username) {
    SLResponse response = getPhotoResponse(username);
    // A missing row, or a failed lookup, yields an empty Photo rather than null. The rowset
    // overload can still return null when the structure does not match.
    return isOK(response) ? getPhoto(response.getRowSet()) : new Photo();
  }

  /**
   * Get an eventual photo in VCard from a rowset.
   *
   * @param rs A rowset with vCard photo information.
   * @return The photo information found, or null, if rowset structure mismatch.
   */
  Photo getPhoto(RowSet rs) {
    try {
      return new Photo(
        rs.getObject("TYPE").toString(), 
        rs.getObject("PHOTO").toString());
    }
    catch (SQLException exception) {
      Trace.logException(VCardStore.class,exception,true);
      return null;
    }
  }

  /**
   * Update photo in VCard related to a particular user.
   *
   * @param username The user name.
   * @param photo The photo information.
   * @throws SecurityManagerException Something went wrong.
   */
  void setPhoto(String username, Photo photo)
  throws SecurityManagerException {
    String type = photo != null ? photo.getType() : null;
    String data = photo != null ? photo.getData() : null;
    SLResponse response = invokeStatement(
      "UPDATE "+VCARD_PHOTO_TABLE_NAME+" SET "+
        "TYPE='"+toString(type)+"', "+
        "PHOTO='"+toString(data != null ? data.replace("\n","").replace("\r","") : null)+"'"+
      " WHERE USER_NAME='"+toString(username.toLowerCase())+"'"
    );
    checkWithException(response,"Setting vCard photo",username);
  }

  /**
   * Retrieve contents of VCARD table for a specific user.
   *
   * @param username The name of the user.
   * @return A suitable response from search in VCARD table.
   */
  SLResponse getVCardResponse(String username) {
    return invokeStatement(
      "SELECT * FROM "+VCARD_TABLE_NAME+
      " WHERE USER_NAME='"+toString(username.toLowerCase())+"'"
    );
  }


  /**
   * Retrieve contents of VCARD_PHOTO table for a specific user.
   *
   * @param username The name of the user.
   * @return A suitable response from lookup.
   */
  SLResponse getPhotoResponse(String username) {
    return invokeStatement(
      "SELECT * FROM "+VCARD_PHOTO_TABLE_NAME+
      " WHERE USER_NAME='"+toString(username.toLowerCase())+"'"
    );
  }

  /**
   * If the given response was not OK, throw an exception stating the context.
   *
   * @param response The response to check. 
   * @param operation The operation attempted.
   * @param username The user in question.
   * @throws SecurityManagerException Code 6100 if errors.
   */ 
  private void checkWithException(
    SLResponse response, String operation, String username)
  throws SecurityManagerException {
    // The user name is added to the message so the error identifies both the operation and the
    // user it was for.
    checkWithException(response,operation+" for user "+username);
  }

  /**
   * Return the class to use for raising exceptions.
   *
   * @return SecurityManagerException.
   */
  @Override
  protected Class getExceptionClass() {
    return SecurityManagerException.class;
  }

  /**
   * Return the error code to use for raising exceptions.
   *
   * @return 6100.
   */
  @Override
  protected int getErrorCode() {
    // This is the code carried by every SecurityManagerException raised from this store.
    return 6100;
  }

  /**
   * Convert the specified string to a statement literal value (don't return null).
   * Single quotes are doubled so the value cannot end the literal.
   *
   * @param value The string value to convert (null is allowed).
   * @return The escaped value given if not null, "" otherwise.
   */
  private String toString(String value) {
    // Doubling single quotes keeps a value inside its quoted literal, so every statement in this
    // class builds its values through here. Null becomes "", so an absent field is stored as an
    // empty string and never as a SQL NULL. For example, O'Brien becomes O''Brien.
    return value != null ? value.replace("'","''") : "";
  }

  /**
   * Convert the specified string to a string (don't return null).
   *
   * @param context An object that must be non-null for the value to be used.
   * @param value The string value to convert (null is allowed).
   * @return The value given if both are not null, "" otherwise.
   */
  private String toString(Object context, String value) {
    // The value is used only when the context object is non-null. For example, toString(null, "x")
    // gives "".
    return context != null && value != null ? value : "";
  }

}  // VCardStore
