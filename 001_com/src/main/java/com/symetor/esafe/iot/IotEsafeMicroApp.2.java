package com.symetor.esafe.iot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.symetor.esafe.crypto.gm.SM2Util;
import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.FileUtils;
import com.symetor.esafe.crypto.util.StringUtils;
import com.symetor.esafe.crypto.util.Utils;

import java.io.File;

public class IotEsafeMicroApp {
	private String privateKey = null;
    private byte[] wrapKey = null;
    private String wrapKeyId = null;
    private String fm = "";
    private int fileEncBlockSize = 1024;
    private String lastErrCode = "0000";
    private String errMsg = "success";
    
        public String fileDecrypt(String microAppCiphertext) {
    	String plaintext = "";
    	try {
            if (StringUtils.isNotEmpty(microAppCiphertext) == false) {
            	lastErrCode = "1009";
            	errMsg = "\u6587\u4ef6\u6e90\u5bc6\u6587\u6570\u636e\u4e3a\u7a7a";
            	return plaintext;
            }
            String dataJson = new String(Base64.decode(microAppCiphertext));
            JSONObject json = JSON.parseObject(dataJson);
            String keyCipher = json.getString("p");
            String ivCipher = json.getString("i");
            String dataCipher = json.getString("e");
            String keyIdCipher = json.getString("n");
            String mode = json.getString("m");
            this.fm = mode;
            this.wrapKeyId = Utils.decode(keyCipher, keyIdCipher);
            //解密密钥
            byte[] plaintext_keyByte = null;
            byte[] plaintext_ivByte = null;
               plaintext_keyByte = SM2Util.decrypt(this.privateKey,keyCipher);
               if(plaintext_keyByte.length == 32)
               {
            	   plaintext_keyByte = Utils.hex2Byte(new String(plaintext_keyByte));
               }
            this.wrapKey = plaintext_keyByte;
            System.out.println("wrapKeyId:"+this.wrapKeyId);
            //解密加密向量
            if(StringUtils.isNotEmpty(ivCipher))
            {
            	plaintext_ivByte = SM2Util.decrypt(this.privateKey, ivCipher);
                if(plaintext_ivByte.length == 32)
                {
                	plaintext_ivByte = Utils.hex2Byte(new String(plaintext_ivByte));
                }
            }
            
            //解密数据密文
            if("SM4".equalsIgnoreCase(this.fm))
            {
            	plaintext = decryptDataWithSM4("0", plaintext_keyByte,plaintext_ivByte, Utils.hex2Byte(dataCipher));
            }
            else {
            	plaintext = Utils.decode(Utils.bytes2Hex(plaintext_keyByte), dataCipher);
            }
           
           
            
		} catch (Exception e) {
			e.printStackTrace();
			lastErrCode = "1004";
			errMsg = "\u5185\u90e8\u9519\u8bef\uff1a"+e.getMessage();
		}
    	
    	return plaintext;
    }
    
    public String fileDecrypt2(String microAppCiphertext) {
    	String plaintext = "";
    	try {
            if (StringUtils.isNotEmpty(microAppCiphertext) == false) {
            	lastErrCode = "1009";
            	errMsg = "\u6587\u4ef6\u6e90\u5bc6\u6587\u6570\u636e\u4e3a\u7a7a";
            	return plaintext;
            }
            String[] ctArrary = microAppCiphertext.split("\\|");
            String keyCipher = ctArrary[1];
            String ivCipher = ctArrary[2];
            String dataCipher = ctArrary[5];
            String keyIdCipher = ctArrary[0];
            String mode = ctArrary[3];
            this.fm = mode;
            this.wrapKeyId = Utils.decode(keyCipher, keyIdCipher);
            //解密密钥
            byte[] plaintext_keyByte = null;
            byte[] plaintext_ivByte = null;
               plaintext_keyByte = SM2Util.decrypt(this.privateKey,keyCipher);
               if(plaintext_keyByte.length == 32)
               {
            	   plaintext_keyByte = Utils.hex2Byte(new String(plaintext_keyByte));
               }
            this.wrapKey = plaintext_keyByte;
            System.out.println("wrapKeyId:"+this.wrapKeyId);
            //解密加密向量
            if(StringUtils.isNotEmpty(ivCipher))
            {
            	plaintext_ivByte = SM2Util.decrypt(this.privateKey, ivCipher);
                if(plaintext_ivByte.length == 32)
                {
                	plaintext_ivByte = Utils.hex2Byte(new String(plaintext_ivByte));
                }
            }
                    	
        	String[] eArray = dataCipher.split("#");
        	String plaintext_key = Utils.bytes2Hex(plaintext_keyByte);
        	if("SM4".equalsIgnoreCase(fm))
        	{
        		if(eArray.length == 1) {
        			plaintext = decryptDataWithSM4("0", plaintext_keyByte, plaintext_ivByte,Utils.hex2Byte(eArray[0]));
        		}
        		else {
        			plaintext = decryptDataWithSM4("0", plaintext_keyByte, plaintext_ivByte,Utils.hex2Byte(eArray[0]));
        			plaintext += mDecode(plaintext_key.substring(0, 1),eArray[1]);
        			plaintext += decryptDataWithSM4("0", plaintext_keyByte, plaintext_ivByte,Utils.hex2Byte(eArray[2]));
        		}
        	}
        	else
        	{
	        	if(eArray.length == 1) {
	        		plaintext = Utils.decode(plaintext_key, eArray[0]);
	        	}
	        	else {
	        		plaintext = Utils.decode(plaintext_key, eArray[0]);
	        		plaintext += mDecode(plaintext_key.substring(0, 1),eArray[1]);
	        		plaintext += Utils.decode(plaintext_key, eArray[2]);
	        	}
        	}
		} catch (Exception e) {
			e.printStackTrace();
			lastErrCode = "1004";
			errMsg = "\u5185\u90e8\u9519\u8bef\uff1a"+e.getMessage();
		}
    	
    	return plaintext;
    }
    
    public String fileEncrypt(String filePath) {
    	
        String cipherData = "";
        try {
            byte[] encKey = this.wrapKey;
            if(encKey == null) {
            	lastErrCode = "4005";
            	errMsg = "\u52a0\u5bc6\u5bc6\u94a5\u4e3a\u7a7a\uff0c\u8bf7\u5148\u8c03\u7528fileDecrypt\u65b9\u6cd5\u89e3\u5bc6\u6587\u4ef6\uff01";
            	return null;
            }
            long start = System.currentTimeMillis();
            String fileBase64 = FileUtils.readBinaryFile2Base64(filePath);
            long end = System.currentTimeMillis();
            System.out.println("readBinaryFile2Base64 costtime:"+(end-start));
            String ciphertext = "";
               //传入数据超过一定长度进行分块加密
            start = System.currentTimeMillis();
            File file = new File(filePath);
            if(file.length()>this.fileEncBlockSize && fileBase64.length()>2*this.fileEncBlockSize) {
            	String headBase64 = fileBase64.substring(0, this.fileEncBlockSize);
            	
               	String tailBase64 = fileBase64.substring(fileBase64.length()-this.fileEncBlockSize);
               	
               	String middleBase64 = fileBase64.substring(this.fileEncBlockSize, fileBase64.length()-this.fileEncBlockSize);
               
               	if("SM4".equalsIgnoreCase(this.fm))
               	{
               		ciphertext = encryptDataWithSM4("0", encKey, null, headBase64)+"#";
               	}
               	else
               	{
                   	ciphertext = Utils.encode(Utils.bytes2Hex(encKey), headBase64)+"#";
               	}
            	
            	ciphertext += mEncode(Utils.bytes2Hex(encKey).substring(0, 1),middleBase64)+"#";
            	
               	if("SM4".equalsIgnoreCase(this.fm))
               	{  
               		ciphertext += encryptDataWithSM4("0", encKey, null, tailBase64);
               	}
               	else
               	{
               		ciphertext += Utils.encode(Utils.bytes2Hex(encKey), tailBase64);
               	}
            }
            else {
            	if("SM4".equalsIgnoreCase(this.fm))
            	{
            		ciphertext = encryptDataWithSM4("0", encKey, null, fileBase64);
            	}
            	else
            	{
            		ciphertext = Utils.encode(Utils.bytes2Hex(encKey), fileBase64);
            	}
            }
            end = System.currentTimeMillis();
            System.out.println("encrypt costtime:"+(end-start));
            cipherData = this.fm+"|"+Utils.encode(ciphertext.substring(0, 10), this.wrapKeyId)+"|"+ciphertext;
            
		} catch (Exception e) {
			e.printStackTrace();
			lastErrCode = "2001";
			errMsg = "\u5185\u90e8\u9519\u8bef\uff1a"+e.getMessage();
		}
        
        return cipherData;
    }

}
