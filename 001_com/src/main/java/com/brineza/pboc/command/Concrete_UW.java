/*
 * Builds a security-module request in three parts for a key given either by a numeric index or by
 * a node application and node ID, together with hex input data. The constructor validates all
 * inputs up front and stores the index, the node pair and the hex string. getCommand1 supplies the
 * header with the padded index, getToken loads the asymmetric key token for the node pair, and
 * getCommand2 supplies the length-prefixed binary data.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_UW extends HSMCommandIC {
	
		private String keyIndex;
		private String nodeApp;
		private String nodeID;
		private int inDataLen;
		private String inData;

		public Concrete_UW(String KeyIndex, String KeyPwd, String NodeApp,
				String NodeID, String InData) {
			// Without an index the key must be found by node, so both node values are required.
			// With an index, 99 skips the password checks, and any other index must be 0 to 19
			// with an 8-character password. For example, "25" with a valid password is still
			// rejected.
			if (null == KeyIndex) {
				if( null == NodeApp || null == NodeID ){
					throw new IllegalArgumentException(""+NodeApp+""+NodeID+"");
				}
			} else {
				int temp = 0;
				try {
					temp = Integer.parseInt(KeyIndex);
				} catch (Exception e) {
					throw new IllegalArgumentException(""+e.getMessage());
				}
				if (temp != 99) {
					if (null == KeyPwd) {
						throw new IllegalArgumentException("");
					} else if (KeyPwd.length() != 8) {
						throw new IllegalArgumentException(""+KeyPwd);
					} else if ((temp >= 20) || (temp < 0)) {
						throw new IllegalArgumentException(""+temp);
					}
				}
				this.keyIndex = KeyIndex;
			}
			if(null != NodeApp){
				this.nodeApp = NodeApp;
			}
			if(null != NodeID){
				this.nodeID = NodeID;
			}
			if(null == InData){
				throw new IllegalArgumentException("");
			}
			// The byte length comes from decoding the hex, so "A1B2C3" gives 3, and it is kept for
			// the length prefix in getCommand2.
			int inDataByteLen = CommandUtil.hexString2Bytes(InData).length;
			if( InData.length()< inDataByteLen){
				throw new IllegalArgumentException("");
			}
			CommandUtil.CheckHexStr("",InData);
			this.inDataLen = inDataByteLen;
			this.inData = InData;
		}

		public Concrete_UW()
		{
		}

		@Override
		public byte[] getCommand() {
			return null;
		}

		@Override
		public byte[] getCommand1() {
			ByteBuffer bb = ByteBuffer.allocate(2348+60);
			bb.put(("").getBytes());
			if (null == keyIndex) {
				bb.put("".getBytes());
				bb.put("".getBytes());
			} else {
				// The padded value is written back to the field, so the stored index changes on
				// the first call.
				keyIndex = CommandUtil.paddingLeft(keyIndex, "", 2);
			       bb.put(keyIndex.getBytes());
				}
			bb.flip();
			byte[] send = new byte[bb.limit()];
			bb.get(send);
			bb.clear();
			return send;
		}
		
		@Override
		public byte[] getToken() {
			return CommandUtil.readAsymKeyToken("", "", nodeApp, nodeID);
		}

		@Override
		public byte[] getCommand2() {
			ByteBuffer bb = ByteBuffer.allocate(2348+60);
			bb.put(paddingToByteArray(inDataLen, 4));
			byte[] temp=new byte[inData.length()/2];
			// Each pair of hex characters becomes one byte, so temp holds half as many bytes as
			// inData has characters.
			DataConvert.str2Hex(inData.getBytes(), inData.length(), temp);
			bb.put(temp);
			bb.flip();
			byte[] send = new byte[bb.limit()];
			bb.get(send);
			bb.clear();
			return send;
		}
		
		@Override
		public byte[] getAuth() {
			return getAsymAuth("", "");
		}
	}
