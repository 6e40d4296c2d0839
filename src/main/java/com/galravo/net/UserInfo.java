/*
 * Plain mutable record pairing a numeric id and type with a nickname.
 */
package com.galravo.net;

public class UserInfo {
    public int id;
    public int nType;
    public String strNick;
}
