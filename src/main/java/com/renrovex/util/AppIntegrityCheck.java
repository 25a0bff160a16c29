/*
 * Reads the first signing certificate of the running package from the package manager. It digests
 * the certificate's encoded bytes with MD5, SHA1 or SHA256 and formats the digest as uppercase hex
 * with colons between bytes. The constructor computes the MD5 fingerprint once and stores it in
 * cer.
 */
package com.renrovex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 *  用于获取应用签名的摘要指纹（md5，SHA1，SHA256）
 */
public class AppIntegrityCheck {
    private Context context;
    /**
     * Set by the constructor to the MD5 fingerprint, or to null if the digest or encoding step
     * failed.
     */
    private String cer=null;//记录的摘要指纹
    private String realCer=null;

    public AppIntegrityCheck(Context context) {
        this.context = context;
        this.cer=getCertificateFingerprint(null);
    }

    /**
     * 获取签名信息的摘要指纹(支持MD5,SHA1,SHA256)
     *
     * @param type
     *            ：指定转换类型：MD5，SHA1，SHA256（可传null，默认为MD5）
     * @return 返回摘要指纹String
     */
    public String getCertificateFingerprint(String type) {
        // Passing null selects MD5. Any other type name must match exactly, so a lowercase "sha1"
        // is rejected and null is returned.
        if (type == null) {
            type = "MD5";//默认类型为MD5
        }
        if (type.equals("SHA1") || type.equals("SHA256") || type.equals("MD5")) {

        } else {
            Log.e("AppSignCheck", "Do NOT support fingerprint type:" + type);
            return null;
        }
        String result = null;
        // 获取包管理器
        PackageManager pm = context.getPackageManager();
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取并且是当前包的签名信息
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 获取应用程序的签名
        Signature signature = packageInfo.signatures[0];
        // Only the first signature is used. Its bytes are the encoded certificate that the X.509
        // factory parses below.
        byte[] cert = signature.toByteArray();
        // 将签名转换为字节数组流
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            // Exceptions from the factory step and the parse step are only printed, and execution
            // continues to the digest step.
            cf = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 拿到证书对象
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MessageDigest md = MessageDigest.getInstance(type);////指定转换类型：MD5，SHA1，SHA256
            // The digest covers the whole encoded certificate, not only its public key, whatever
            // the variable name says. For example, MD5 yields 16 bytes and SHA256 yields 32.
            byte[] publicKey = md.digest(c.getEncoded());
            result = byte2HexFormatted(publicKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        // The result is null when the digest step threw NoSuchAlgorithmException or
        // CertificateEncodingException.
        return result;
    }

    /**
     * 将摘要字节转换成以冒号分隔的大写十六进制格式
     *
     * @param mdInBytes
     *            ：摘要byte数组（每一位转为2个字符）
     * @return 返回与格式化的摘要指纹String
     */
    private String byte2HexFormatted(byte[] mdInBytes) {
        // Each byte becomes two hex digits, with a colon between bytes. For example, 16 MD5 bytes
        // give 32 digits and 15 colons, 47 characters in all.
        StringBuilder ret = new StringBuilder(mdInBytes.length * 2);
        for (int i = 0; i < mdInBytes.length; i++) {
            // Integer.toHexString sign-extends negative bytes. (byte)0xAB gives "ffffffab", so
            // only the last two characters "ab" are kept. A value below 16, such as 0x0A, gives
            // "a" and is padded to "0a".
            String s = Integer.toHexString(mdInBytes[i]);
            int stringLength = s.length();
            if (stringLength == 1) {
                s = "0" + s;
            }
            if (stringLength > 2) {
                s = s.substring(stringLength - 2, stringLength);
            }

            // Uppercasing happens after trimming, so "ab" is appended as "AB".
            ret.append(s.toUpperCase());
            if (i != mdInBytes.length - 1) {
                ret.append(':');
            }
        }
        return ret.toString();
    }

}
