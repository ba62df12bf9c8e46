/*
 * Stand-in for the maker's licence service: the activation data is encrypted with the maker's key,
 * which is not part of this code. This stand-in always refuses: no activation file is accepted, no
 * data is encrypted or decrypted, and the server stays unlicensed (its maps are marked by InfoEx).
 */
package com.obbelio.util;

import java.security.GeneralSecurityException;

public class InfoUtil {

    private static InfoBean infoBean = null;

    /**
     * @return the installed licence state, or null when none is installed
     */
    public static synchronized InfoBean getInfoBean() {
        return infoBean;
    }

    public static synchronized void setInfoBean(InfoBean bean) {
        infoBean = bean;
    }

    /**
     * The activation file can't be checked without the maker's key: it is always refused.
     */
    public static InfoBean readEncryptedActivationFile(byte[] data) {
        return new InfoBean(false, false);
    }

    public static void writeEncryptedInfoFile(InfoBean bean) throws GeneralSecurityException {
        throw new GeneralSecurityException("The licence key is not available");
    }

    public static byte[] encryptData(byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("The licence key is not available");
    }

    public static byte[] decryptData(byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("The licence key is not available");
    }

    /**
     * @return the encrypted watermark image: none is available
     */
    public static byte[] getEncryptedImage() {
        return new byte[0];
    }

    /**
     * @return the server id of the info file: none can be read, so null
     */
    public static String getServerIdFromKmsInfoFile() {
        return null;
    }
}
