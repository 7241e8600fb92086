/*
 * Groups the public and private key handles of one asymmetric key pair in a mutable holder. The
 * no-argument constructor leaves both handles null until the setters fill them.
 */
package com.raltafen.jsdk.core.params;

public class HSMAsymKeyPair {
    /**
     * 密钥句柄，公钥.
     */
    private HSMKeyHandle pubKeyHandle;
    
    /**
     * 密钥句柄，私钥.
     */
    private HSMKeyHandle priKeyHandle;
    
    /**
     * Takes both handles as given, with no null check.
     */
    public HSMAsymKeyPair(HSMKeyHandle pubKeyHandle, HSMKeyHandle priKeyHandle) {
        this.pubKeyHandle = pubKeyHandle;
        this.priKeyHandle = priKeyHandle;
    }
    
    public HSMAsymKeyPair() {
    }
    
    public HSMKeyHandle getPubKeyHandle() {
        return pubKeyHandle;
    }
    
    public void setPubKeyHandle(HSMKeyHandle pubKeyHandle) {
        this.pubKeyHandle = pubKeyHandle;
    }
    
    public HSMKeyHandle getPriKeyHandle() {
        return priKeyHandle;
    }
    
    public void setPriKeyHandle(HSMKeyHandle priKeyHandle) {
        this.priKeyHandle = priKeyHandle;
    }
}
