/*
 * Sets up TLS server checks with optional public-key pinning for HttpsURLConnection. Callers
 * register per-host settings in the static mParamMap, either one key with addVerifySSL or several
 * with addVerifySSLKey_start, _add and _fix. They then call setupFix or setupFix_NoDefault, which
 * copies the map into an SSLTrustManager, installs it as the process-wide default socket factory
 * and clears the map for the next round. During a handshake the manager maps the certificate's CN
 * or a subject alternative name to a host entry or the "*" default. Unless that entry skips them,
 * it runs the system trust managers, then compares the leaf public key with the registered keys
 * and caches the accepted chain under that name.
 */
package jp.co.cyvitec.plugin;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import jp.co.cyvitec.plugin.util.Base64;
import jp.co.cyvitec.plugin.util.LogMng;

//------------------------------------------------------------------------------.
public class WebAccess {

    /**
     * Key of the settings used when the certificate names no registered host; setupFix adds it
     * with no keys and system checks on when it is absent.
     */
    static final String defaultHostName = "*";
     /**SSL PublicKey Map*/
    static Map<String,SSLParam> mParamMap = new HashMap<String,SSLParam>();
    /**Public keys collected between addVerifySSLKey_start and addVerifySSLKey_fix*/
    static ArrayList<byte[]> mSSLPublicKeyList = new ArrayList<byte[]>();

    /**Verification settings for one host*/
    static class SSLParam {
        /**
         * Each entry is compared with PublicKey.getEncoded of the leaf certificate, so it must be
         * the key in that encoded form; null or empty means no key check.
         */
        public byte[][] mPublicKeyList = null; //Public Key(null  Skip)
        //if null, not check
        public boolean mSkipTLS = false;

        SSLParam(byte[][] pubKeys, boolean skipTLS){
            // The array is kept as passed, not copied.
            mPublicKeyList = pubKeys;
            mSkipTLS = skipTLS;
        }
    }


    /**
     * SSL Manager
     *
     * Looks up the settings by the certificate CN, else by a registered
     * alternative name, validates the chain
     * against the system CAs unless skipped, then checks the public key
     * when one is registered.
     */
    static class SSLTrustManager implements X509TrustManager {

        /**
         * A copy of the map, so later changes to WebAccess.mParamMap, including its clear in
         * _setupFix, do not reach an installed manager; the SSLParam objects themselves are
         * shared.
         */
        Map<String,SSLParam> mParamMap = null;
        //Cache information
        Map<String, X509Certificate[]> mTrustedMap = null;

        SSLTrustManager(Map<String,SSLParam> paramMap){
            // copy of the settings
            mParamMap = new HashMap<String,SSLParam>(paramMap);
            mTrustedMap = new HashMap<String, X509Certificate[]>();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                                                throws CertificateException{
        }


        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                                                throws CertificateException{

            // A null or empty chain is rejected before any lookup.
            if(chain == null){
                LogMng.logDebug("X509Certificate array is null");
                throw new CertificateException("checkServerTrusted: X509Certificate array is null");
            }

            if (!(chain.length > 0)) {
                LogMng.logDebug("X509Certificate is empty");
                throw new CertificateException("checkServerTrusted: X509Certificate is empty");
            }

            try {
                PublicKey publicKey = chain[0].getPublicKey();
                if(publicKey == null){
                    LogMng.logDebug("Can not get PublicKey: "+authType);
                    throw new CertificateException("Can not get PublicKey: "+authType);
                }

                String subjectDN = chain[0].getSubjectX500Principal().getName(X500Principal.CANONICAL);

                // Extract the CN from the subject
                String[] buf;
                buf = subjectDN.split("cn=");
                if(1 >= buf.length){
                    throw new CertificateException("checkServerTrusted: Not found CN "+ subjectDN);
                }
                String CN = buf[1].split(",")[0];

                // A registered host among the alternative names is looked up as the CN
                Collection<List<?>> altNames = chain[0].getSubjectAlternativeNames();
                // Each alternative name is a list of [type, value]; the first registered value
                // replaces CN, and only when CN itself is not registered.
                if(!mParamMap.containsKey(CN) && altNames != null){
                    for(List<?> altName : altNames){
                        if(mParamMap.containsKey(altName.get(1))){
                            CN = (String) altName.get(1);
                            break;
                        }
                    }
                }

                // When this exact chain was already accepted under this name, the method returns
                // at once and skips the system and key checks; a different chain is checked in
                // full again.
                if(mTrustedMap.containsKey(CN)){
                    // same chain as already verified
                    X509Certificate[] cache = mTrustedMap.get(CN);
                    if(Arrays.deepEquals(chain, cache)){
                        LogMng.logDebug("Verify Cache OK "+CN);
                        return;
                    }
                }

                SSLParam param = null;
                if(mParamMap.containsKey(CN)){
                    param = mParamMap.get(CN);
                }else{
                    // Unregistered names use "*"; after setupFix_NoDefault with no "*" entry, such
                    // hosts are rejected.
                    if(!mParamMap.containsKey(defaultHostName)){
                        throw new CertificateException("checkServerTrusted: Not found CN "+ CN);
                    }
                   param = mParamMap.get(defaultHostName);
                }

                if(!param.mSkipTLS){
                    //Root CAs Include System CAs
                    try {
                        // init with a null KeyStore loads the platform's default CA store, and
                        // every returned manager must accept the chain.
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                        tmf.init((KeyStore) null);
                        for (TrustManager trustManager : tmf.getTrustManagers()) {
                            X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                            x509TrustManager.checkServerTrusted(chain, authType);
                        }
                    }catch (Exception e) {
                        LogMng.logDebug(e.getMessage());
                        throw new CertificateException(e);
                    }
                }

                if(param.mPublicKeyList == null ||
                        param.mPublicKeyList.length == 0){
                    // No keys registered, so the public key is not checked.
                    LogMng.logDebug("Skip verify PublicKey "+CN);
                }else{
                    // The server key must match one of the registered keys
                    boolean match = false;
                    for(int i = 0; i < param.mPublicKeyList.length; i++){
                        // The first matching key ends the loop, and its index is logged.
                        if(Arrays.equals(publicKey.getEncoded(), param.mPublicKeyList[i])){
                            match = true;
                            LogMng.logDebug("Verify Index: "+i);
                            break;
                        }
                    }
                    if(!match){
                        LogMng.logDebug("Expected public key (Server): " + Base64.encode(publicKey.getEncoded()));
                        for(int i = 0; i < param.mPublicKeyList.length; i++){
                            LogMng.logDebug("Expected public key (" + i  +"): "
                                    + Base64.encode(param.mPublicKeyList[i]));
                        }
                        throw new CertificateException("checkServerTrusted: Expected public key");
                    }
                }

                // Only chains that passed every check are cached; a later accepted chain replaces
                // the entry.
                mTrustedMap.put(CN, chain);
                LogMng.logDebug("Verify OK "+CN);

            }catch(CertificateException ce){
                // CertificateExceptions pass through unchanged; any other exception is wrapped, so
                // the handshake always sees a certificate failure.
                throw(ce);
            }catch (Exception e) {
                LogMng.logDebug(e.getMessage());
                throw new CertificateException(e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    //------------------------------------------------------------------------------.
    public static void initialize() {
        // Clears pending settings only; an installed trust manager keeps its own copy.
        mParamMap.clear();
    }
    //------------------------------------------------------------------------------.
    public static void addVerifySSL(String host, byte[] publicKey,boolean skipTLS) {

        // A null or empty key means no pin for this host; a later call for the same host replaces
        // its settings.
        if(publicKey == null || publicKey.length == 0){
            mParamMap.put(host,new SSLParam(null, skipTLS));
        }else{
            mParamMap.put(host,new SSLParam(new byte[][]{publicKey}, skipTLS));
        }
    }
    //------------------------------------------------------------------------------.
    public static void addVerifySSLKey_start(){
        // Must be called first in each round; otherwise keys collected in an earlier round stay in
        // the list.
        mSSLPublicKeyList.clear();
    }
    //------------------------------------------------------------------------------.
    public static void addVerifySSLKey_add(byte[] publicKey) {
        // The array reference is stored, not copied.
        mSSLPublicKeyList.add(publicKey);
    }
    //------------------------------------------------------------------------------.
    public static void addVerifySSLKey_fix(String host, boolean skipTLS) {

        // The list is not cleared here, so a second _fix for another host without _start gives it
        // the same keys; an empty list yields a zero-length array, which means no key check.
        int size = mSSLPublicKeyList.size();
        byte[][] publicKey = new byte[size][];
        for(int i = 0; i < size; i++){
            publicKey[i] = mSSLPublicKeyList.get(i);
        }
        mParamMap.put(host,new SSLParam(publicKey, skipTLS));
    }
    //------------------------------------------------------------------------------
    public static void setupFix() {
        _setupFix(true);
    }
    public static void setupFix_NoDefault() {
        _setupFix(false);
    }
    @SuppressLint("TrulyRandom")
    private static void _setupFix(boolean needDefault) {

        // setupFix makes sure unknown hosts still get the system CA check; setupFix_NoDefault
        // installs nothing when no host is registered, which leaves the previous default factory
        // in place.
        if(needDefault){
            if(!mParamMap.containsKey(defaultHostName)){
                // Default: no key check, TLS validation on
                mParamMap.put(defaultHostName, new SSLParam(null,false));
            }
        }else{
            if(mParamMap.size() == 0){
                // Nothing registered
                return;
            }
        }

        // The trust manager copies the map here, so the clear at the end does not affect it.
        TrustManager[] tm = {new SSLTrustManager(mParamMap)};

        // Install the trust manager for HttpsURLConnection
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is offered.
            sc.init(null, tm, new SecureRandom());
            // Applies to HttpsURLConnections created afterward in the process that use the default
            // factory; on failure the error is only logged and the previous factory stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            LogMng.logDebug(e.getMessage());
        }

        // Cleared whether or not installation succeeded, so each setup round must register its
        // hosts again.
        mParamMap.clear();
    }


    //------------------------------------------------------------------------------.
    protected static PublicKey getPublicKeyFromPEM(String cerPem){

        PublicKey key = null;

        // getBytes uses the platform default charset; the text is parsed as one X.509 certificate,
        // and null is returned when parsing fails.
        InputStream in = new ByteArrayInputStream(cerPem.getBytes());
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(in);
            key = cert.getPublicKey();
        } catch (CertificateException e1) {
            LogMng.logDebug(e1.getMessage());
        }
        return key;

    }
}
