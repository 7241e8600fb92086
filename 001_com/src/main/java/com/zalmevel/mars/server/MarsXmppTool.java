/*
 * Translates between XMPP packets (Message, IQ, Presence) and the protobuf-based MarsMessage
 * frames exchanged with clients, and writes outgoing frames into MINA buffers. Inbound bytes go
 * through wrapRecivedMessage, which strips the header, decrypts and decompresses, and then through
 * mars2Xmpp, which unwraps the Request and picks the packet kind from the cmdId range. Outbound
 * packets go through xmpp2Mars, which wraps a protobuf body in a Response and chooses cmdId 2001,
 * 3001 or 4001. If the packet's ID matches a request held in the session's "MARSMESSAGECACHE" map,
 * xmpp2Mars takes that request's seq and cmdId instead. buildLongBuffer or buildHttpRepBuffer then
 * encodes the body with encodeSendBody and frames it.
 */
package com.zalmevel.mars.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalmevel.mars.proto.MessagePro;
import com.zalmevel.mars.server.util.GzipUtil;
import com.zalmevel.mars.server.util.MarsUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jivesoftware.util.XMPPDateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

public class MarsXmppTool {

	private static final Logger Log = LoggerFactory.getLogger(MarsXmppTool.class);

	public static final String CLIENT_COMPRESS_TYPE = "CLIENT_COMPRESS_TYPE";// 客户端压缩类型
	public static final String CLIENT_ENCODE_TYPE = "CLIENT_ENCODE_TYPE";// 客户端加密类型
	public static final String CLIENT_ENCODE_KEY = "CLIENT_ENCODE_KEY";// 客户端加密key
	public static final String CLIENT_DECODE_KEY = "CLIENT_DECODE_KEY";// 客户端解密key

	/**
	 * 从mars登录请求包中构建登录用户信息
	 *
	 * @param loginbody
	 * @return
	 */
	public static MarsClientUser loginReq2MarsClientUser(byte[] loginbody) {
		// The payload is parsed twice, first as the outer Request and then its reqBody as a
		// LoginRequest; any parse or other failure returns null, so callers must check for null.
		try {
			ByteString loginBytes = MessagePro.Request.parseFrom(loginbody).getReqBody();
			MessagePro.LoginRequest loginRequest = MessagePro.LoginRequest.parseFrom(loginBytes);
			String loginId = loginRequest.getLoginId();
			String password = loginRequest.getPassword();
			int loginType = loginRequest.getLoginType();
			int clientType = loginRequest.getClientType();
			String langTag = loginRequest.getLangTag();
			String encryptKey = loginRequest.getEncryptKey();
			int compressType = loginRequest.getCompressType();
			int encryptType = loginRequest.getEncryptType();

			Log.info("loginReq2MarsClientUser:loginid:" + loginId + "'loginType:" + loginType
					+ "'clientType:" + clientType + "'langTag:" + langTag);

			MarsClientUser masrClientUser = new MarsClientUser();
			masrClientUser.setClientType(clientType);
			masrClientUser.setLoginType(loginType);
			masrClientUser.setCompressType(compressType);
			masrClientUser.setEncryptType(encryptType);
			// The single key from the login request serves both directions: decodeReceiveBody
			// reads it as the decrypt key and encodeSendBody as the encrypt key.
			masrClientUser.setDecryptKey(encryptKey);
			masrClientUser.setEncryptKey(encryptKey);
			masrClientUser.setLangTag(langTag);
			masrClientUser.setLoginId(loginId);
			masrClientUser.setPassword(password);

			return masrClientUser;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 将xmpp对象转mars对象
	 *
	 * @param packet
	 * @return
	 */
	public static MarsMessage xmpp2Mars(IoSession ioSession,MarsClientUser user,Packet packet){
		// The packet ID, possibly null, is also the lookup key into the session's message cache
		// further down.
		String msgId = packet.getID();
		String from = "";
		if(packet.getFrom()!=null){
			from = packet.getFrom().toString();
		}

		String to = "";
		if(packet.getTo()!=null){
			to = packet.getTo().toString();
		}

		String type = "";
		MarsMessage marsMsg = new MarsMessage();
		int cmdId = 0;
		// Zero marks a server push; it changes only when the cache lookup below finds the request
		// this packet answers.
		int seq = 0;// 如果消息被缓存了，再去缓存中获取一下seq
		byte[] body = null;
		ByteString bodyBytes = null;
		try {
			if(packet instanceof Message){
				// 2001 falls in the 2000–2999 range that mars2Xmpp treats as chat messages.
				cmdId = 2001;
				Message message = (Message)packet;
				MessagePro.Message.Builder msgBuild = MessagePro.Message.newBuilder();
				MessagePro.Body.Builder bodyBuild ;
				// This enum name is later passed to MessagePro.Message.Type.valueOf, so the XMPP
				// and protobuf type names must match; a mismatch throws and lands in the catch
				// below, leaving the result without a body but still carrying seq and cmdId.
				type = message.getType().name();

				String bodytext = message.getBody();
				if(bodytext!=null && !"".equals(bodytext)){
					// The XMPP body must be a JSON object; a parse failure is handled by the same
					// catch.
					JSONObject bodyJson = JSON.parseObject(bodytext);
					//检查字段
					String objectName = bodyJson.get("objectName")==null ? "" : bodyJson.getString("objectName");
					String content = bodyJson.get("content")==null ? "" : bodyJson.getString("content");
					int no_push = bodyJson.get("no_push")==null ? 0 : bodyJson.getIntValue("no_push");
					int no_db =   bodyJson.get("no_db")==null ? 0 : bodyJson.getIntValue("no_db");
					int no_conv = bodyJson.get("no_conv")==null ? 0 : bodyJson.getIntValue("no_conv");
					String to_users = bodyJson.get("to_users")==null ? "" : bodyJson.getString("to_users");
					String extra = bodyJson.get("extra")==null ? "" : bodyJson.getString("extra");
					String push_link = bodyJson.get("push_link")==null ? "" : bodyJson.getString("push_link");
					/*DizNtf对应的字段*/
					String operator = bodyJson.get("operator")==null ? "" : bodyJson.getString("operator");
					// This is the JSON "type" key of the body, separate from the XMPP message type
					// held in the type variable.
					int operatorType =  bodyJson.get("type")==null ? 0 : bodyJson.getIntValue("type");
					String extension = bodyJson.get("extension")==null ? "" : bodyJson.getString("extension");
					/*位置消息*/
					double latitude = bodyJson.get("latitude")==null ? 0 :  bodyJson.getDouble("latitude");
					double longitude  = bodyJson.get("longitude")==null ? 0 :  bodyJson.getDouble("longitude");
					String poi = bodyJson.get("poi")==null ? "" : bodyJson.getString("poi");

					/*语音消息*/
					int duration = bodyJson.get("duration")==null ? 0 : bodyJson.getIntValue("duration");

					/*图像消息*/
					String imgUri = bodyJson.get("imgUri")==null ? "" : bodyJson.getString("imgUri");

					bodyBuild = MessagePro.Body.newBuilder();
					if(!"".equals(objectName)){
						bodyBuild.setObjectName(objectName);
					}
					if(!"".equals(content)){
						bodyBuild.setContent(content);
					}
					if(no_push!=0){
						bodyBuild.setNoPush(no_push);
					}
					if(no_db!=0){
						bodyBuild.setNoDb(no_db);
					}
					if(no_conv!=0){
						bodyBuild.setNoConv(no_conv);
					}
					if(!"".equals(to_users)){
						bodyBuild.setToUsers(to_users);
					}
					if(!"".equals(extra)){
						bodyBuild.setExtra(extra);
					}
					if(!"".equals(push_link)){
						bodyBuild.setPushLink(push_link);
					}
					if(!"".equals(imgUri)){
						bodyBuild.setImgUri(imgUri);
					}
					if(duration!=0){
						bodyBuild.setDuration(duration);
					}

					/*DizNtf 通知*/
					if("RC:DizNtf".equals(objectName)){
						if(!"".equals(operator)){
							bodyBuild.setOperator(operator);
						}
						bodyBuild.setType(operatorType);
						if(!"".equals(extension)){
							bodyBuild.setExtension(extension);
						}
					}

					/*位置消息*/
					if("RC:LBSMsg".equals(objectName)){
						bodyBuild.setLatitude(latitude);
						bodyBuild.setLongitude(longitude);
						bodyBuild.setPoi(poi);
					}

					msgBuild.setBody(bodyBuild.build());
				}
				String timeStamp = "";
				// The stamp text is copied as is from the stamp child of the urn:xmpp:time
				// element; without that element the protobuf stamp stays unset.
				Element time = message.getChildElement("time", "urn:xmpp:time");
				if(time!=null){
					Element stamp = time.element("stamp");
					if(stamp!=null){
						timeStamp= stamp.getTextTrim();
						msgBuild.setStamp(timeStamp);
					}
				}

				if(!"".equals(from)){
					msgBuild.setFrom(from);
				}
				if(!"".equals(to)){
					msgBuild.setTo(to);
				}
				if(msgId!=null && !"".equals(msgId)){
					msgBuild.setMsgId(msgId);
				}
				if(!"".equals(type)){
					msgBuild.setType(MessagePro.Message.Type.valueOf(type));
				}

				MessagePro.Message chatMsg = msgBuild.build();

				bodyBytes = chatMsg.toByteString();

			}else if(packet instanceof IQ){
				cmdId = 3001;
				IQ iq = (IQ)packet;
				type = iq.getType().name();
				// Reads the text of a child element named "query"; if there is none, the result is
				// null and the field is skipped.
				String query = packet.getElement().elementText("query");
				// The namespace of the iq element is preferred; when it is empty, the namespace of
				// its child element is used instead.
				String xmlns = iq.getElement().getNamespaceURI();
				if(xmlns==null || "".equals(xmlns)){
					Element e = iq.getChildElement();
					if(e!=null){
						xmlns = e.getNamespaceURI();
					}
				}

				MessagePro.IQ.Builder iqBulid = MessagePro.IQ.newBuilder();

				if(!"".equals(msgId)){
					iqBulid.setMsgId(msgId);
				}
				if(from!=null && !"".equals(from)){
					iqBulid.setFrom(from);
				}
				if(from!=null && !"".equals(from)){
					iqBulid.setFrom(from);
				}
				if(to!=null && !"".equals(to)){
					iqBulid.setTo(to);
				}
				if(query!=null && !"".equals(query)){
					iqBulid.setQuery(query);
				}
				if(xmlns!=null && !"".equals(xmlns)){
					iqBulid.setXmlns(xmlns);
				}
				if(type!=null && !"".equals(type)){
					iqBulid.setType(MessagePro.IQ.Type.valueOf(type));
				}

				MessagePro.IQ iqpro = iqBulid.build();

				bodyBytes = iqpro.toByteString();

			}else if(packet instanceof Presence){
				cmdId = 4001;
				MessagePro.Presence.Builder pBuild = MessagePro.Presence.newBuilder();
				Presence presence = (Presence)packet;

				if(msgId!=null && !"".equals(msgId)){
					pBuild.setMsgId(msgId);
				}
				// Presence.getType() is null for a plain available presence, so the protobuf type
				// is then left at its default.
				type = presence.getType()==null ? "" : presence.getType().name();
				int priority = presence.getPriority();

				if(from!=null && !"".equals(from)){
					pBuild.setFrom(from);
				}
				if(to!=null && !"".equals(to)){
					pBuild.setTo(to);
				}
				// Only non-negative priorities are copied into the protobuf.
				if(priority>-1){
					pBuild.setPriority(priority);
				}
				if(type!=null && !"".equals(type)){
					pBuild.setType(MessagePro.Presence.Type.valueOf(type));
				}

				MessagePro.Presence presencepro = pBuild.build();

				bodyBytes = presencepro.toByteString();
			}

			// The encoded packet is wrapped once more as the respBody of a Response; an empty
			// encoding leaves the body null and bodyLen 0.
			if(bodyBytes!=null && bodyBytes.size()>0){
				body = MessagePro.Response.newBuilder().setRespBody(bodyBytes).build().toByteArray();
				marsMsg.setBody(body);
				marsMsg.setBodyLen(body.length);
			}else{
				marsMsg.setBodyLen(0);
			}

			// When the packet answers a request the client sent, the cached request gives back its
			// seq and cmdId, so the client can match the reply. Removing the entry means a second
			// packet with the same ID is sent as a push.
			if(ioSession !=null){//如果消息已经被记录了
				MarsMessage marsMsgCahce = getMarsMsgFromChace(ioSession,msgId);
				if(marsMsgCahce!=null){
					seq = marsMsgCahce.getSeq();
					cmdId = marsMsgCahce.getCmdId();
					removeMsgCacheById(ioSession,msgId);
				}
			}

		} catch (Exception e) {
			Log.error("xmpp2Mars,error ,packet:{},e:{}",packet.toString(),e.getMessage());
		}
		// These are set after the catch, so even a failed conversion returns a MarsMessage
		// carrying seq and cmdId.
		marsMsg.setSeq(seq);
		marsMsg.setCmdId(cmdId);

		if(seq == 0){
			Log.info("pushMessage:msgId:"+msgId+",cmdId:"+marsMsg.getCmdId()+",seq:"+seq+",type:"+type);
		}else{
			Log.info("askMessage:msgId:"+msgId+",cmdId:"+marsMsg.getCmdId()+",seq:"+seq+",type:"+type);
		}

		return marsMsg;
	}

	/**
	 * Builds an error frame: cmdId 5001 and an Error protobuf whose errcode is also 5001 and whose
	 * errmsg is the text, a null text becoming "". The Error is wrapped in a Response. Because
	 * errcode is non-zero, the serialized body is never empty.
	 */
	public static MarsMessage xmpp2Mars(IoSession ioSession,String text){
		if(text==null){
			text = "";
		}

		MarsMessage marsMsg = new MarsMessage();
		int cmdId = 5001;
		marsMsg.setCmdId(cmdId);
		ByteString bytes = MessagePro.Error.newBuilder().setErrcode(5001).setErrmsg(text).build().toByteString();
		byte[] body = MessagePro.Response.newBuilder().setRespBody(bytes).build().toByteArray();

		marsMsg.setBodyLen(body.length);
		if(body.length>0){
			marsMsg.setBody(body);
		}

		return marsMsg;
	}

	/**
	 * Expects a body already decoded by wrapRecivedMessage. It fills marsMsg in place with the
	 * access token, msgId, packet, needRep and, for IQs, the namespace. An empty or null body
	 * returns at once and leaves the message unchanged.
	 */
	public static void mars2Xmpp(MarsMessage marsMsg){
		if(marsMsg.getBodyLen()==0){
			return ;
		}
		byte[] body = marsMsg.getBody();
		if(body==null){
			return;
		}
		int cmdId = marsMsg.getCmdId();
		String msgId =  "";
		String from = "";
		String to = "";
		String typeStr = "";
		String accessToken = "";

		try {
			// The decoded body is a Request; its access token is stored first, and its reqBody is
			// parsed according to the cmdId range: 2000–2999 as Message, 3000–3999 as IQ, 4000 or
			// 4001 as Presence. Any other cmdId gets only the token.
			MessagePro.Request request = MessagePro.Request.parseFrom(body); // 获取的是Request
			body = request.getReqBody().toByteArray();
			accessToken = request.getAccesstoken();
			marsMsg.setAccessToken(accessToken);
			if(cmdId>1999 && cmdId<3000){
				MessagePro.Message msgPro= MessagePro.Message.parseFrom(body);
				msgId = MarsUtil.fixMsgID(msgPro.getMsgId()) ;
				typeStr = msgPro.getType().name();
				from = msgPro.getFrom();
				to = msgPro.getTo();
				String stampStr = msgPro.getStamp();

				//body
				MessagePro.Body bodyPro = msgPro.getBody();
				Message message = new Message();
				if(bodyPro!=null){
					String objectName = bodyPro.getObjectName();
					String content =bodyPro.getContent();
					int no_push = bodyPro.getNoPush();
					int no_db =  bodyPro.getNoDb();
					int no_conv = bodyPro.getNoConv();
					String to_users = bodyPro.getToUsers();
					String extra = bodyPro.getExtra();
					String push_link = bodyPro.getPushLink();
					/*DizNtf 对应的字段*/
					String operator = bodyPro.getOperator();
					int bodytype = bodyPro.getType();
					String extension = bodyPro.getExtension();
					/*位置消息*/
					double latitude = bodyPro.getLatitude();
					double longitude = bodyPro.getLongitude();
					String poi = bodyPro.getPoi();
					/*语音消息*/
					int duration = bodyPro.getDuration();
					/*图像消息*/
					String imgUri = bodyPro.getImgUri();

					Map<String, Object> bodyJson = new HashMap<String, Object>();
					if(objectName!=null){
						bodyJson.put("objectName",objectName);
					}
					if(content!=null && !"".equals(content)){
						bodyJson.put("content",content);
					}
					if(no_push!=0){
						bodyJson.put("no_push",no_push);
					}
					if(no_db!=0){
						bodyJson.put("no_db",no_db);
					}
					if(no_conv!=0){
						bodyJson.put("no_conv",no_conv);
					}
					if(to_users!=null && !"".equals(to_users)){
						bodyJson.put("to_users",to_users);
					}
					if(extra !=null && !"".equals(extra)){
						bodyJson.put("extra",extra);
					}
					if(push_link !=null && !"".equals(push_link)){
						bodyJson.put("push_link",push_link);
					}
					if(imgUri!=null && !"".equals(imgUri)){
						bodyJson.put("imgUri",imgUri);
					}

					/*DizNtf 通知*/
					if("RC:DizNtf".equals(objectName)){
						if(operator!=null && !"".equals(operator)){
							bodyJson.put("operator",operator);
						}
						// The body type is always included for RC:DizNtf, including 0.
						bodyJson.put("type",bodytype);
						if(extension!=null && !"".equals(extension)){
							bodyJson.put("extension",extension);
						}
					}

					/*位置消息*/
					if("RC:LBSMsg".equals(objectName)){
						bodyJson.put("latitude",latitude);
						bodyJson.put("longitude",longitude);
						bodyJson.put("poi",poi);
					}

					/*语音消息*/
					if(duration!=0){
						bodyJson.put("duration",duration);
					}


					// fastjson serializes the HashMap, so the key order in the JSON text is not
					// fixed.
					String msgBodyStr = JSON.toJSONString(bodyJson);

					message.setBody(msgBodyStr);

				}

				if(typeStr!=null && !"".equals(typeStr)){
					message.setType(Message.Type.valueOf(typeStr));
				}
				if(msgId!=null && !"".equals(msgId)){
					message.setID(msgId);
				}
				if(to!=null && !"".equals(to)){
					message.setTo(to);
				}

				// Only whether the client sent a stamp matters here: the stamp written into the
				// packet is the server's current time in XMPP date-time format.
				if(stampStr!=null && !"".equals(stampStr)){
					Element time = message.addChildElement("time", "urn:xmpp:time");
					Element stamp = time.addElement("stamp");
					stamp.addText(XMPPDateTimeFormat.format(new Date()));
				}

				// Headline messages are marked as needing no reply.
				if(Message.Type.headline.equals(message.getType())){//headline消息不需要回复
					marsMsg.setNeedRep(false);
				}

				marsMsg.setMsgId(msgId);
				marsMsg.setPacket(message);

			}else if(cmdId>2999 && cmdId<4000){
				MessagePro.IQ iqPro = MessagePro.IQ.parseFrom(body);
				msgId = MarsUtil.fixMsgID(iqPro.getMsgId());
				from = iqPro.getFrom();
				to = iqPro.getTo();
				typeStr = iqPro.getType().name();
				String queryStr = iqPro.getQuery();
				String xmlns = iqPro.getXmlns();

				// The raw namespace is stored on marsMsg before the IQ is built, so callers can
				// route on it.
				marsMsg.setNamespace(xmlns);

				IQ iq = new IQ();

				if(msgId!=null && !"".equals(msgId)){
					iq.setID(msgId);
				}
				if(to!=null && !"".equals(to)){
					iq.setTo(to);
				}
				if(typeStr!=null && !"".equals(typeStr)){
					iq.setType(IQ.Type.valueOf(typeStr));
				}
				// Declares the namespace with an empty prefix on the iq element itself, as well as
				// on the query child created below.
				if (xmlns != null && !"".equals(xmlns)) {
					Namespace name = new Namespace("", xmlns);
					iq.getElement().add(name);
				}

				// A query child is always created in the IQ namespace; it gets text only when the
				// client sent a non-empty query string.
				Element query =iq.setChildElement("query", xmlns);

				if(queryStr!=null && !"".equals(queryStr)){
					query.setText(queryStr);
				}

				// Result IQs never need a reply. For other types, a namespace that contains
				// "/pushRegister" after its first character also needs none; for example,
				// "x/pushRegister" gives indexOf 1, which is greater than 0.
				if(IQ.Type.result.equals(iq.getType())){
					marsMsg.setNeedRep(false);
				}else{
					if(xmlns.indexOf("/pushRegister")>0){//pushRegister不需要回复
						marsMsg.setNeedRep(false);
					}
				}

				marsMsg.setMsgId(msgId);
				marsMsg.setPacket(iq);

			}else{
				// Presence is handled only for cmdIds 4000 and 4001 and never needs a reply.
				if(cmdId==4000 || cmdId==4001){
					MessagePro.Presence presencePro = MessagePro.Presence.parseFrom(body);
					msgId = MarsUtil.fixMsgID(presencePro.getMsgId());
					from = presencePro.getFrom();
					to = presencePro.getTo();
					typeStr = presencePro.getType().name();
					int priority = presencePro.getPriority();

					Presence presence = new Presence();
					if(msgId!=null && !"".equals(msgId)){
						presence.setID(msgId);
					}
					if(from !=null && !"".equals(from)){
						presence.setFrom(from);
					}
					if(to!=null && !"".equals(to)){
						presence.setTo(to);
					}
					if(typeStr!=null && !"".equals(typeStr)){
						presence.setType(Presence.Type.valueOf(typeStr));
					}
					presence.setPriority(priority);

					marsMsg.setMsgId(msgId);
					marsMsg.setNeedRep(false);
					marsMsg.setPacket(presence);
				}
			}

		} catch (InvalidProtocolBufferException e) {
			// A malformed protobuf is only printed, so marsMsg keeps no packet and callers must
			// check for one.
			e.printStackTrace();
		}

	}

	public static String getTime() {
		// A new SimpleDateFormat is created on each call because the class is not thread-safe; the
		// result uses the JVM's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}

	/**
	 * 创建长连接Buffer
	 * @param marsMsg
	 */
	public static void buildLongBuffer(MarsClientUser user,MarsMessage marsMsg,IoBuffer buffer){
		// Replaces marsMsg's body with its encoded form in place, so passing the same MarsMessage
		// through here twice would encode it twice.
		wrapSendMessage(user, marsMsg);
		// The frame header is five 4-byte ints (head length, client version, cmdId, seq, body
		// length) followed by the body, so the buffer must have room for them or be
		// auto-expanding.
		buffer.putInt(marsMsg.getHeadLen());
		buffer.putInt(marsMsg.getClientVersion());// 客户端版本
		buffer.putInt(marsMsg.getCmdId());// 协议编号
		buffer.putInt(marsMsg.getSeq());// 自增长流水号
		if(marsMsg.getBody()!=null && marsMsg.getBody().length>0){
			// For login type -1 a 4-byte trailer holding the login type follows the body, and the
			// length field counts it: a 100-byte body is written with length 104, then the 100
			// bytes, then the int -1.
			if(user.getLoginType()==-1){
				buffer.putInt(marsMsg.getBody().length+4);
				buffer.put(marsMsg.getBody());
				buffer.putInt(user.getLoginType()); //位置链接，最后四个字节设置为登录类型
			}else{
				buffer.putInt(marsMsg.getBody().length);
				buffer.put(marsMsg.getBody());
			}
		}else{
			// With no body, only a zero length follows the header.
			buffer.putInt(0);
		}
	}

	/**
	 * 创建HTTP应答Buffer
	 * @param marsClientUser
	 * @param marsMsg
	 */
	public static void buildHttpRepBuffer(MarsClientUser marsClientUser,MarsMessage marsMsg,IoBuffer buffer){
		try {

			StringBuilder sb = new StringBuilder();
			//应答头
			sb.append("HTTP/1.1 200 OK\r\n");
			//应答内容
			byte[] contentBody = encodeSendBody(marsClientUser,marsMsg);
			if(contentBody!=null){
				sb.append("Content-Type: application/octet-stream; charset=UTF-8\r\n");
				sb.append("Content-Length:"+contentBody.length);
			}else{
				sb.append("Content-Type: text/plain; charset=UTF-8\r\n");
				contentBody = "<html><body><h1>This is Weaver Message Server</h1></body></html>".getBytes(StandardCharsets.UTF_8);
				sb.append("Content-Length:"+contentBody.length);
			}
			// The first CRLF ends the Content-Length header line and the second ends the header
			// block.
			sb.append("\r\n\r\n");
			ByteArrayOutputStream body = new ByteArrayOutputStream(1024);
			// The header text is plain ASCII, so the platform default charset gives the same
			// bytes.
			body.write(sb.toString().getBytes());
			if(contentBody!=null && contentBody.length>0){
				body.write(contentBody);
				buffer.put(body.toByteArray());
			}

		} catch (Exception e) {
		}
	}

	/**
	 * 消息编码
	 * @param marsClientUser
	 * @param marsMsg
	 * @return
	 */
	public static byte[] encodeSendBody(MarsClientUser marsClientUser,MarsMessage marsMsg){
		byte[] body = marsMsg.getBody();
		// Encoding happens only when there is a body, bodyLen is positive and the configured
		// header is longer than 3 bytes; otherwise the body is returned unchanged.
		if(body!=null && body.length>0 && marsMsg.getBodyLen()>0){
			int myHeadLen = MarsConfig.getMyHeadLen();
			int compressType = marsClientUser.getCompressType();
			int encrtyType = marsClientUser.getEncryptType();

			Log.info("MarsXmppTool:enCodeBody:start:compressType:"+compressType+",encrtyType:"+encrtyType+",bodyLen:"+body.length);

			if(myHeadLen>3){
				//如果数据小于300,就不压缩了
				if(body.length<300){
					compressType = 0;
				}

				if(compressType==1){
					// Compression comes before encryption, the reverse of the
					// decrypt-then-decompress order in decodeReceiveBody.
					body = GzipUtil.compress(body);
					Log.info("MarsXmppTool:enCodeBody:afterGZIPCompress:bodyLen:"+body.length);
				}

				// Only encryption types 1 and 2 encrypt the body here.
				if(encrtyType==1 || encrtyType==2){
					body = EncryptTool.encrypt(marsClientUser.getEncryptKey(), body, encrtyType);
					Log.info("MarsXmppTool:enCodeBody:afterEncrtyType:bodyLen:"+body.length);
				}

				// Example: with a 4-byte header and a 500-byte body that gzip shrinks to 200
				// bytes, the result is 204 bytes starting 4, 0, 1 and the encryption type. With a
				// header longer than 4, the extra header bytes stay zero.
				byte[] enCodeBody = new byte[body.length+myHeadLen];

				// The header length must stay below 128, because decodeReceiveBody reads this byte
				// back as a signed value.
				enCodeBody[0] = (byte)myHeadLen;
				// Byte 1 is a flag that is 1 for any non-zero error code, not the code itself.
				enCodeBody[1] = (byte)(marsMsg.getErrCode()==0 ? 0 : 1);  // mars 错误码
				enCodeBody[2] = (byte)compressType;
				enCodeBody[3] = (byte)encrtyType;

				System.arraycopy(body, 0, enCodeBody, myHeadLen, body.length);

				Log.info("MarsXmppTool:enCodeBody:end:compressType:"+compressType+",encrtyType:"+encrtyType+"bodyLen："+enCodeBody.length);

				return enCodeBody;
			}

		}
		return body;
	}

	/**
	 * 消息解码
	 * @param marsClientUser
	 * @param body
	 * @return
	 */
	public static byte[] decodeReceiveBody(MarsClientUser marsClientUser,byte[] body){
		// Inputs shorter than 3 bytes, or with a header length that does not fit, return null; the
		// caller then sets bodyLen to 0.
		if(body!=null && body.length>=3){
			int myHeadLen = body[0];
			byte[] readBody = null;
			// 1.提取body
			if(myHeadLen>2 && body.length>3 && myHeadLen<=body.length){
				// Example: a header length of 4 in a 104-byte input gives a 100-byte payload, read
				// from offset 4.
				readBody = new byte[body.length-myHeadLen];
				System.arraycopy(body, myHeadLen, readBody, 0, readBody.length);

				// 2.读取压缩和加密类型
				int compressType = body[2] ;
				int encrtyType = body[3] ;

				Log.info("MarsXmppTool:deCodeBody:start:compressType:"+compressType+",encrtyType:"+encrtyType+",bodylen:"+readBody.length);

				// 3.解密
				if(encrtyType !=0 ){
					// Decryption uses the session's decrypt key, set at login from the client's
					// key.
					String key = MarsUtil.getStringValue(marsClientUser.getDecryptKey());
					readBody = EncryptTool.decrypt(key,readBody,encrtyType);
					Log.info("MarsXmppTool:deCodeBody:afterdecrypt:bodylen:"+readBody.length);
				}

				// 4.解压
				if(compressType==1){
					readBody = GzipUtil.uncompress(readBody);
					Log.info("MarsXmppTool:deCodeBody:afterdGZIPUncompress:bodylen:"+readBody.length);
				}
			}

			return readBody;
		}
		return null;
	}

	/**
	 * 将mars消息压缩加密
	 * @param marsMsg
	 */
	public static void wrapSendMessage(MarsClientUser user,MarsMessage marsMsg) {
		// Writes back both the encoded body and its new length, so bodyLen stays consistent with
		// the bytes that buildLongBuffer writes.
		if(marsMsg!=null && marsMsg.getBody()!=null){
			marsMsg.setBody(encodeSendBody(user, marsMsg));
			marsMsg.setBodyLen(marsMsg.getBody().length);
		}
	}

	public static void wrapRecivedMessage(MarsClientUser marsClientUser,MarsMessage marsMsg){
		if(marsMsg!=null && marsMsg.getBody()!=null && marsMsg.getBodyLen()>0){
			byte[] decoded = decodeReceiveBody(marsClientUser,marsMsg.getBody());
			marsMsg.setBody(decoded);
			// A null decode gives bodyLen 0, which makes mars2Xmpp return without parsing.
			marsMsg.setBodyLen(decoded==null ? 0 : decoded.length);
		}
	}

	/**
	 * All three cache helpers cast the session attribute "MARSMESSAGECACHE" to a Map keyed by
	 * message ID. The map must be set on the session before any of them run, or they throw
	 * NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	public static MarsMessage getMarsMsgFromChace(IoSession ioSession,String msgId){
		return	((Map<String,MarsMessage>)ioSession.getAttribute("MARSMESSAGECACHE")).get(msgId);
	}

	@SuppressWarnings("unchecked")
	public static void removeMsgCacheById(IoSession ioSession,String msgId){
		((Map<String,MarsMessage>)ioSession.getAttribute("MARSMESSAGECACHE")).remove(msgId);
	}

	/**
	 * Entries are stored under the message's own msgId, so a reply finds its request in xmpp2Mars
	 * only if the outgoing packet carries that same ID.
	 */
	@SuppressWarnings("unchecked")
	public static void cacheMarsMsg(IoSession ioSession,MarsMessage msg){
		((Map<String,MarsMessage>)ioSession.getAttribute("MARSMESSAGECACHE")).put(msg.getMsgId(),msg);
	}

}
