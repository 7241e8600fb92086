/*
 * Builds a fixed 53-byte token that asks to read an asymmetric key named by node id and
 * application, with authorisation requested under SM2. The request content comes only from
 * getToken and getCommand1 ("WK"); getCommand and getCommand2 return empty arrays.
 */
package com.brineza.pboc.command;

public class Concrete_ReadAsymKey extends HSMCommandIC
{
    public Concrete_ReadAsymKey(String nodeApp, String nodeId)
    {
        this.nodeApp = nodeApp;
        this.nodeId = nodeId;
    }

    @Override
    public byte[] getCommand()
    {
        return new byte[]{};
    }

    @Override
    public byte[] getCommand1()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("WK");
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken()
    {
        // 53 = 1 flag byte + 21 for the node id + 21 for the application + 10 trailing bytes.
        int asmyTokenSize = 53;
        byte[] token = new byte[asmyTokenSize];
        byte[] nodeid = this.nodeId.getBytes();
        byte[] appid = this.nodeApp.getBytes();
        int offset = 0;

        //flag 1
        token[offset++] = ShareVar.KeyOptFlag.KEYREAD;

        //nodeId 20
        int nodeidLen = nodeid.length < 20 ? nodeid.length : 20;
        // Ids longer than 20 bytes are truncated. The offset still advances by 21, so each field
        // is followed by at least one zero byte.
        System.arraycopy(nodeid, 0, token, offset, nodeidLen);
        offset += 21;

        //nodeApp 20
        int appidLen = appid.length < 20 ? appid.length : 20;
        System.arraycopy(appid, 0, token, offset, appidLen);
        offset += 21;

        //other info 10
        byte[] end = CommandUtil.hexString2Bytes("70756200534d32003131");

        // Written at offset 43, filling bytes 43 to 52.
        System.arraycopy(end, 0, token, offset, end.length);

        return token;
    }

    @Override
    public byte[] getCommand2()
    {
        return new byte[]{};
    }

    @Override
    public byte[] getAuth()
    {
        return getAsymAuth("SM2", "SM2readDB_Asy");
    }

    private String nodeApp;
    private String nodeId;
}
