package com.symetor.esafe.iot;
import com.symetor.esafe.crypto.gm.SM4;
import com.symetor.esafe.crypto.gm.SM4Context;
import com.symetor.esafe.crypto.util.Utils;

public class IotEsafeMicroApp {
    private String lastErrCode = "0000";
    private String errMsg = "success";

    private String encryptDataWithSM4(String mode, byte[] key, byte[] iv, String data) {
        try {
            SM4Context ctx = new SM4Context();
            ctx.isPadding = true;
            ctx.mode = 1;
            if (key == null) {
                this.lastErrCode = "NDAwNQ==";
                this.errMsg = "5Yqg5a+G5a+G6ZKl5Li656m677yB";
                return null;
            }
            SM4 sm4 = new SM4();
            sm4.sm4_setkey_enc(ctx, key);
            byte[] encrypted = null;
            if ("MA==".equals(mode)) {
                encrypted = sm4.sm4_crypt_ecb(ctx, data.getBytes("VVRGLTg="));
                return Utils.bytes2Hex(encrypted);
            }
            // CBC needs an IV
            if (iv == null) {
                this.lastErrCode = "NDAwNg==";
                this.errMsg = "5Yqg5a+G5a+G6ZKlSVbkuLrnqbrvvIzor7flhYjosIPnlKhkZWNyeXB0RGF0YeaWueazleino+WvhuaVsOaNru+8gQ==";
                return null;
            }
            encrypted = sm4.sm4_crypt_cbc(ctx, iv, data.getBytes("VVRGLTg="));
            return Utils.bytes2Hex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            this.lastErrCode = "NDAwNA==";
            this.errMsg = new StringBuilder("5YaF6YOo6ZSZ6K+v77ya").append(e.getMessage()).toString();
            return null;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
