/*
 * Validates and frames an IC-card encrypt/decrypt request to the security module, where the key is
 * looked up by node application, node ID and a one-character key type. The constructor checks each
 * field's allowed values, lengths and combinations, and it throws Exception on the first failure.
 * getCommand builds the whole frame in one buffer and picks one of two layouts by algFlag.
 * getCommand1, getToken and getCommand2 give the same content as a header, a key token and a
 * trailer for callers that send it in parts.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_VI extends HSMCommandIC {
	
		private String algFlag;
		private String icCardType;
		private String flag;
		private String algMode;
		private String cardFactor;
		private String sessionFactor;
		private String IV;
		private String dataLen;
		private String data;
		private String nodeApp;
		private String nodeID;
		private String keyType;

		public Concrete_VI(String EncDecFlag,String NodeApp,String NodeID,String KeyType, String AlgFlag,
				String AlgMode, String ICCardType, String CardFactor,
				String SessionFactor, String IV, String DataLen, String Data)
				throws Exception {
			if(null == AlgFlag){
				throw new Exception("");
			}else if (AlgFlag.equals("") || AlgFlag.equals("")) {
				this.algFlag = AlgFlag;
			} else {
				throw new Exception("" + AlgFlag);
			}
			if(null == KeyType){
				throw new Exception("");
			}
			// The key type must be exactly one character, and its code from getKeyTypeCode must
			// match the single accepted value; any other length goes to the else branch and is
			// rejected.
			if(KeyType.length() == 1){
				byte[] keyTypeCode = CommandUtil.getKeyTypeCode(KeyType);
				if(!new String(keyTypeCode).equals("")){
					throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + KeyType);
				}
				this.keyType=KeyType;
			} else {
				throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + KeyType);
			}
			if (null == EncDecFlag) {
				throw new Exception("");
			} else if (EncDecFlag.equals("") || EncDecFlag.equals("")) {
				// The incoming flag is mapped to the value used in the frame instead of being
				// stored as given.
				this.flag = (EncDecFlag.equals("")) ? "" : "";
			} else {
				throw new Exception("" + EncDecFlag);
			}

			if (null == AlgMode) {
				throw new Exception("");
			} else if (AlgMode.equals("") || AlgMode.equals("")) {
				if(AlgMode.equals("")){
				// The IV length grows with the algorithm flag: a flag that parses to 2 needs 32
				// hex characters. A flag that is not numeric makes Integer.valueOf throw
				// NumberFormatException here.
				int strLen = Integer.valueOf(AlgFlag) * 16;
				CommandUtil.CheckHexStrLen("", IV, strLen);
				}
				this.algMode = (AlgMode.equals("")) ? "" : "";
			} else {
				throw new Exception("" + AlgMode);
			}
			if(null == ICCardType){
				throw new Exception("");
			} else if(ICCardType.equals("")|| ICCardType.equals("")||ICCardType.equals("")){
				this.icCardType = ICCardType;
			}else {
				throw new Exception("icCardType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + ICCardType);
			}
			if(AlgFlag.equals("") && !ICCardType.equals("")){
				throw new Exception("");
			}
			CommandUtil.CheckHexStrLen("cardFactor",CardFactor,16);
			CommandUtil.CheckHexStrLen("sessionFactor", SessionFactor, 4);
			// DataLen must be 1 to 4 digits and is then capped at 2048. Data must hold exactly two
			// hex characters per counted byte, so "8" requires 16 characters.
			CommandUtil.CheckDigit("dataLen", DataLen, 1, 4);
			if(Integer.valueOf(DataLen) > 2048){
				throw new Exception("");
			}
			CommandUtil.CheckHexStr("data", Data);
			if( Integer.valueOf(DataLen)*2 != Data.length()){
				throw new Exception("");
			}
			this.cardFactor = CardFactor;
			this.sessionFactor = SessionFactor;
			this.IV = IV;
			this.dataLen = DataLen;
			this.data = Data;
			// The node values are checked last, so a null node fails only after every card field
			// has passed.
			checkNotNull("nodeApp", NodeApp);
			checkNotNull("nodeID", NodeID);
			this.nodeApp = NodeApp;
			this.nodeID=NodeID;
		}

		public Concrete_VI() {
		}

		@Override
		public byte[] getCommand() {
			byte[] send;
			// The same token-class choice is made in getToken, so the two must be changed
			// together.
			String classid = (algFlag.equals("")) ? "DES" : "";
			byte[] token = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
			if(algFlag.equals("")){
				send = getCommandVI(token);
			}else{
				send = getCommand42(token);
			}
			return send;
		}

		private byte[] getCommandVI(byte[] token) {
			// The buffer is fixed at 9704 bytes. Data alone can take up to 4096 characters, so the
			// token and the other fields share the rest, and an overflow throws
			// BufferOverflowException.
			ByteBuffer bb = ByteBuffer.allocate(9704);
			bb.put(("").getBytes());
			bb.put(flag.getBytes());
			bb.put(icCardType.getBytes());
			bb.put(algMode.getBytes());
			bb.put(CommandUtil.getKeyTypeCode(keyType));
			// A zero byte separates the key-type code from the token.
			bb.put((byte)0x00);
			bb.put(token);
			bb.put(cardFactor.getBytes());
			bb.put(sessionFactor.getBytes());
			bb.put(paddingToByteArray(dataLen, 4));
			// The IV goes in only for the mode that required it in the constructor; otherwise the
			// length field is followed directly by the data.
			if(algMode.equals("")){
				bb.put(IV.getBytes());
			}
			bb.put(data.getBytes());
			// flip sets the limit to the bytes written, so send is sized to the actual frame
			// rather than to the buffer capacity.
			bb.flip();
			byte[] send = new byte[bb.limit()];
			bb.get(send);
			bb.clear();
			return send;
		}

		private byte[] getCommand42(byte[] token) {
			ByteBuffer bb = ByteBuffer.allocate(9704);
			bb.put(("").getBytes());
			bb.put(flag.getBytes());
			bb.put(icCardType.getBytes());
			bb.put(algMode.getBytes());
			// Unlike getCommandVI, this layout writes a fixed key-type field instead of the code
			// from getKeyTypeCode.
			bb.put(("").getBytes());
			bb.put((byte)0x00);
			bb.put(token);
			bb.put(cardFactor.getBytes());
			bb.put(sessionFactor.getBytes());
			bb.put(paddingToByteArray(dataLen, 4));
			if(algMode.equals("")){
				bb.put(IV.getBytes());
			}
			bb.put(data.getBytes());
			bb.flip();
			byte[] send = new byte[bb.limit()];
			bb.get(send);
			bb.clear();
			return send;
		}
		
		@Override
		public byte[] getAuth() {
			// Authorization is requested for the node application under the fixed function name
			// "EncryptDecryptICard".
			return getAuth(nodeApp ,"EncryptDecryptICard");
		}
		
		@Override
		public byte[] getCommand1() {
			
			byte[] send;
				// The header repeats the opening fields of getCommandVI or getCommand42 for the
				// same algFlag.
				if(algFlag.equals("")){
				StringBuilder sb = new StringBuilder();
				sb.append("");
				sb.append(flag);
				sb.append(icCardType);
				sb.append(algMode);
				sb.append(new String(CommandUtil.getKeyTypeCode(this.keyType)));
					send = sb.toString().getBytes();
				} else{
					StringBuilder sb = new StringBuilder();
					sb.append("");
					sb.append(flag);
					sb.append(icCardType);
					sb.append(algMode);
					sb.append("");
					send = sb.toString().getBytes();
				}
				return send;
			}
		
		@Override
		public byte[] getToken() {
			byte[] token;
			String classid = (algFlag.equals("")) ? "DES" : "";
			token = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
			return token;
		}
		
		@Override
		public byte[] getCommand2() {
			byte[] send;
				if(algFlag.equals("")){
				StringBuilder sb = new StringBuilder();
				sb.append(cardFactor);
				sb.append(sessionFactor);
				// The length bytes are turned into a String with the platform charset and back
				// again by getBytes.
				sb.append(new String(paddingToByteArray(dataLen, 4)));
				
				if(algMode.equals("")){
					sb.append(IV);
				}
				sb.append(data);
				send = sb.toString().getBytes();
				}else{
					StringBuilder sb = new StringBuilder();
					sb.append(cardFactor);
					sb.append(sessionFactor);
					sb.append(new String(paddingToByteArray(dataLen, 4)));
					if(algMode.equals("")){
						sb.append(IV);
					}
					sb.append(data);
					send = sb.toString().getBytes();		
					}
				return send;
			}
		}
