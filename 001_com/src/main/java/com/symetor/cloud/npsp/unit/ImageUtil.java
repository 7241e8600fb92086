/*
 * Static helpers that validate, read and shrink uploaded files listed as ImageInfo paths. The
 * checks are an extension pattern, whether ImageIO can decode the file, and byte size, measured
 * against Constant limits or against megabyte values read through ConfigPropertiesUtil. Shrinking
 * goes through thumbnail, which scales width and height by a percentage using Thumbnailator and
 * writes a UUID-named file next to the source. Callers then record the new path, or the original
 * one when compression fails. The checkImage overloads return null when every entry passes, and
 * otherwise a Result carrying an ErrorMsgEnum code for the first failing entry.
 */
package com.symetor.cloud.npsp.unit;

import com.symetor.cloud.npsp.constant.Constant;
import com.symetor.cloud.npsp.entity.ImageInfo;
import com.symetor.cloud.npsp.entity.Result;
import com.symetor.cloud.npsp.enums.ErrorMsgEnum;
import com.symetor.publicservice.outbound.pojo.MultipartPojo;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtil {

	static Logger logger = LoggerFactory.getLogger(ImageUtil.class);

	/**
	 * A name passes only if it ends in one of the listed extensions with the case shown, so ".Jpg"
	 * or ".PNG" do not match.
	 */
	public final static String reg = ".+(.JPEG|.jpeg|.JPG|.jpg|.png|.pdf|.PDF)$";
	
	/**
	 * Compiled once and reused by every checkSuffix overload.
	 */
	public static Pattern pattern = Pattern.compile(reg);
	/**
	 * 
	 * 生成流水号
	 * @param userId
	 *            用户ID

	 */
	public static String getSerialNo(String userId) {
		
		InetAddress addr = null;
		try {
			addr = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

        String ip = addr.getHostAddress();
		String[] ips = ip.split("\\.");
		ip = "";
		for (String i : ips) {
			ip += String.format("%03d", Integer.parseInt(i) + 1);
		}
		return userId + "-" + ip + "-" + System.currentTimeMillis();
	}

	/**
	 * For each entry, checks its size against MAX_FILE megabytes, reads the whole file into a
	 * MultipartPojo keyed by the entry's flag, and appends it to fileList. The loop stops at the
	 * first failure; pojos added for earlier entries stay in fileList. MAX_FILE and
	 * COMPRESS_MIN_FILE must both be present, and a non-numeric value throws NumberFormatException
	 * from Long.valueOf instead of returning a Result.
	 */
	public static Result checkImage(List<ImageInfo> list, List<MultipartPojo> fileList) {
		//多文件返回结果
		Result result = new Result();
		for(ImageInfo imageInfo:list) {
			File imageFile = new File(imageInfo.getFilePath());
			//判断文件大小
			String MAX_FILE = ConfigPropertiesUtil.getInstance().getValue("MAX_FILE");
	    	if(StringUtils.isBlank(MAX_FILE)) {
	    		result.setCode(ErrorMsgEnum.CONFIG_ERROR.getCode());
				result.setMessage("请在配置文件中配置MAX_FILE，值为数字");
				return result;
	    	}
	    	long maxFile = Long.valueOf(MAX_FILE);
	    	// Megabytes to bytes: MAX_FILE=5 gives 5 * 1024 * 1024 = 5242880.
	    	Long maxFileSize = maxFile * 1024 * 1024;
			// A file exactly at the limit passes. A missing file has length 0, so it passes here
			// and then fails at FileInputStream with FILE_NOT_FOUND.
			if(!checkImagesLen(imageFile, maxFileSize)) {
				result.setCode(ErrorMsgEnum.EXCEED_MAXIMUM.getCode());
				result.setMessage("上传的图片不能大于" + maxFile + "MB");
				return result;
			}
			
			//文件压缩临界值
			String COMPRESS_MIN_FILE = ConfigPropertiesUtil.getInstance().getValue("COMPRESS_MIN_FILE");
			if(StringUtils.isBlank(COMPRESS_MIN_FILE)) {
				result.setCode(ErrorMsgEnum.CONFIG_ERROR.getCode());
				result.setMessage("请在配置文件中配置COMPRESS_MIN_FILE，值为数字");
				return result;
			}
			Long compressMinFile = Long.valueOf(COMPRESS_MIN_FILE);
			Long compressMinFileSize = compressMinFile * 1024 * 1024;
			String IS_compress = ConfigPropertiesUtil.getInstance().getValue("IS_compress");
			boolean isCompress = false;
			if("true".equals(IS_compress)) {
				isCompress = true;
			}
			
			//读取文件流
			MultipartPojo multipartPojo = new MultipartPojo();
			multipartPojo.setMultipartKey(imageInfo.getFlag());
			multipartPojo.setFileName(imageFile.getName());
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(imageFile);

				byte [] buffer = new byte[1024];
				int len = 0;
				
				// Copies in 1 KB chunks until read returns -1 at end of file.
				while((len = fileInputStream.read(buffer)) != -1) {
					byteArrayOutputStream.write(buffer, 0, len);
				}
				
				multipartPojo.setFileBytes(byteArrayOutputStream.toByteArray());
				
				fileList.add(multipartPojo);
			} catch (FileNotFoundException e) {
				logger.error("文件" + imageInfo.getFilePath() + "不存在！", e);
				result.setCode(ErrorMsgEnum.FILE_NOT_FOUND.getCode());
				result.setMessage("文件" + imageInfo.getFilePath() + "不存在！");
				return result;
			} catch (IOException e) {
				logger.error("文件" + imageInfo.getFilePath() + "读取异常！", e);
				result.setCode(ErrorMsgEnum.FILE_NOT_FOUND.getCode());
				result.setMessage("文件" + imageInfo.getFilePath() + "读取异常！");
				return result;
			} finally {
				// Closes both streams even when an error Result is being returned; failures while
				// closing are only logged.
				try {
					if(null != fileInputStream) {
						fileInputStream.close();
					}
					if(null != byteArrayOutputStream) {
						byteArrayOutputStream.flush();
						byteArrayOutputStream.close();
					}
				} catch (Exception e) {
					logger.warn("文件流关闭异常");
				}
			}
			
		}
		return null;
	}
	
	/**
     * 校验文件是否为图片
     *
     * @param fileMap flag和图片绝对路径
     * @return 结果状态
     */
	public static Result checkImage(List<ImageInfo> list, Map<String, String> fileMap) {
		//多文件返回结果
		Result result = new Result();
		for(ImageInfo imageInfo:list) {
			String filePath = imageInfo.getFilePath();
			//判断文件是否为图片
			File imageFile = new File(filePath);
			// Unlike the fileList overload, every file must first decode as an image, so a missing
			// file fails here with NOT_IMAGE.
			if(!isImage(imageFile)) {
				result.setCode(ErrorMsgEnum.NOT_IMAGE.getCode());
    			result.setMessage(ErrorMsgEnum.NOT_IMAGE.getMsg());
				return result;
			}
			//判断文件大小
			String MAX_FILE = ConfigPropertiesUtil.getInstance().getValue("MAX_FILE");
	    	if(StringUtils.isBlank(MAX_FILE)) {
	    		result.setCode(ErrorMsgEnum.CONFIG_ERROR.getCode());
				result.setMessage("请在配置文件中配置MAX_FILE，值为数字");
				return result;
	    	}
	    	long maxFile = Long.valueOf(MAX_FILE);
	    	Long maxFileSize = maxFile * 1024 * 1024;
			if(!checkImagesLen(imageFile, maxFileSize)) {
				result.setCode(ErrorMsgEnum.EXCEED_MAXIMUM.getCode());
				result.setMessage("上传的图片不能大于" + maxFile + "MB");
				return result;
			}
			//文件压缩临界值
			String desFilePath = "";
			String COMPRESS_MIN_FILE = ConfigPropertiesUtil.getInstance().getValue("COMPRESS_MIN_FILE");
			if(StringUtils.isBlank(COMPRESS_MIN_FILE)) {
				result.setCode(ErrorMsgEnum.CONFIG_ERROR.getCode());
				result.setMessage("请在配置文件中配置COMPRESS_MIN_FILE，值为数字");
				return result;
			}
			Long compressMinFile = Long.valueOf(COMPRESS_MIN_FILE);
			Long compressMinFileSize = compressMinFile * 1024 * 1024;
			String IS_compress = ConfigPropertiesUtil.getInstance().getValue("IS_compress");
			boolean isCompress = false;
			if("true".equals(IS_compress)) {
				isCompress = true;
			}
			//大图压缩
			if(isCompress && !checkImagesLen(imageFile, compressMinFileSize)) {
				String uuid = UUID.randomUUID().toString().replace("-", "");
				// The new file sits in the source's directory, named by a dashless UUID, an
				// underscore and the source name. If the path has no '/', the prefix is empty.
				desFilePath = filePath.substring(0,filePath.lastIndexOf("/") + 1)
						+ uuid
						+ "_" + imageFile.getName();
    			//压缩tatio
    			Long startTime = Instant.now().toEpochMilli();
    			String COMPRESS_TATIO = ConfigPropertiesUtil.getInstance().getValue("COMPRESS_TATIO");
    			if(StringUtils.isBlank(COMPRESS_TATIO)) {
    				result.setCode(ErrorMsgEnum.CONFIG_ERROR.getCode());
					result.setMessage("请在配置文件中配置COMPRESS_TATIO，值为数字");
					return result;
    			}
    			// COMPRESS_TATIO is a percentage; 80 shrinks each side to 80%.
    			float compressTatio = Float.parseFloat(COMPRESS_TATIO);
    			//压缩图片
    			boolean compressState = thumbnail(filePath,desFilePath,compressTatio);
    			//压缩成功
    			if(compressState) {
    				fileMap.put(imageInfo.getFlag(), desFilePath);
    				logger.info("文件压缩完成，耗时" + (Instant.now().toEpochMilli() - startTime) + "ms");
    			} else {
    				// On failure the original path is recorded, so each flag still gets an entry;
    				// entries that share a flag overwrite earlier ones.
    				fileMap.put(imageInfo.getFlag(), filePath);
    			}
			}
			//图片不需要压缩
			else {
				fileMap.put(imageInfo.getFlag(), filePath);
			}
		}
		return null;
	}
	
	/**
	 * 判断文件是否为图片
	 *
	 * @param imageFile 文件
	 * @return 检查结果
	 */
	public static boolean isImage(File imageFile) {

		if (!imageFile.exists()) {
			logger.error("文件不存在");
			return false;
		}
		Image img = null;
		try {
			// ImageIO.read returns null when no installed reader recognises the format, which
			// counts as not an image, as does any exception while decoding.
			img = ImageIO.read(imageFile);
			if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0) {
				return false;
			}
		} catch (Exception e) {
			logger.error("文件不是图片");
			return false;
		}
		return true;
	}
	/**
	 * 判断文件是否为图片
	 * @param fileMap flag和图片绝对路径
	 * @return 检查结果
	 */
	public static boolean isImage(Map<String,String> fileMap) {
		//遍历map，判断文件是否为图片
		for (Map.Entry<String, String> entry : fileMap.entrySet()) {
			// Returns false at the first missing or undecodable path; an empty map returns true.
			String filePath = entry.getValue();
			
			File imageFile = new File(filePath);

			if (!imageFile.exists()) {
				return false;
			}
			try {
				Image img = ImageIO.read(imageFile);
				if (img != null && img.getWidth(null) > 0 && img.getHeight(null) > 0) {
					
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 判断图片后缀名
	 */
	public static boolean checkSuffix(List<ImageInfo> imageInfoList) {
		// An empty list returns true; otherwise every path must match the extension pattern.
		for(int i = 0; i < imageInfoList.size(); i++) {
			String fileName = imageInfoList.get(i).getFilePath();
			Matcher matcher = pattern.matcher(fileName);
			if(!matcher.find()) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 判断图片后缀名
	 */
	public static boolean checkSuffix(Map<String,String> fileMap) {
	//遍历map，判断文件后缀名
		for (Map.Entry<String, String> entry : fileMap.entrySet()) {
			String fileName = entry.getValue();
			Matcher matcher = pattern.matcher(fileName);
			if(!matcher.find()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断图片后缀名
	 */
	public static boolean checkSuffix(String fileName) {
		// find with the $-anchored pattern tests only the end of the name.
		Matcher matcher = pattern.matcher(fileName);
		if(!matcher.find()) {
			return false;
		}
		return true;
	}
	/**
	 * 校验图片大小
	 * 
	 * @param fileMap
	 *            多文件Map
	 * @return 所有文件均未超过上限时返回true
	 */
	public static boolean checkImagesLen(Map<String,String> fileMap) {
		//遍历map，判断文件大小
		for (Map.Entry<String, String> entry : fileMap.entrySet()) {
			String filePath = entry.getValue();
			
			File file = new File(filePath);
			long fileLen = file.length();
			// Only sizes strictly above Constant.MAX_FILE fail. File.length is 0 for a missing
			// path, so missing files pass.
			if(fileLen > Constant.MAX_FILE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验图片大小，超过上限的图片先压缩
	 * @param imageInfoList 图片列表
	 * @return flag和文件路径
	 */
	public static Map<String,String> checkImagesLen(List<ImageInfo> imageInfoList) {

		// Keyed by flag; when two entries share a flag, the later path wins.
		Map<String,String> fileMap = new HashMap<>();
		//遍历list，判断文件大小
		for (int i = 0; i < imageInfoList.size(); i++) {
			ImageInfo imageInfo = imageInfoList.get(i);
			String filePath = imageInfo.getFilePath();
			
			File file = new File(filePath);
			long fileLen = file.length();
			// A single pass is made, so the result can still exceed Constant.MAX_FILE;
			// compressFileProportiona(List) repeats until it fits.
			if(fileLen > Constant.MAX_FILE) {
				String uuid = UUID.randomUUID().toString().replace("-", "");
				String desFilePath = filePath.substring(0,filePath.lastIndexOf("/") + 1)
						+ uuid
						+ "_" + file.getName();
				//压缩图片
				Long startTime = Instant.now().toEpochMilli();
				// thumbnail takes a percentage, so this scales each side to 90%. The source
				// path is recorded when compression fails.
				float compressScale = 90f;
				boolean compressState = thumbnail(filePath,desFilePath,compressScale);
				logger.error("压缩文件耗时："+(Instant.now().toEpochMilli() - startTime)+"ms");
				//保存文件路径
				fileMap.put(imageInfo.getFlag(), compressState ? desFilePath : filePath);
			} else {
				//文件小于最大值，不需要压缩，直接返回传过来的文件路径
				fileMap.put(imageInfo.getFlag(), filePath);
			}
		}
		return fileMap;
	}
	/**
	 * 校验图片大小
	 * 
	 * @param file
	 *            文件
	 * @param maxFileSize
	 *            最大文件大小
	 * @return 未超过上限时返回true
	 */
	public static boolean checkImagesLen(File file, long maxFileSize) {
		long fileLen = file.length();
		
		// A size equal to the limit passes; only strictly larger sizes fail.
		if(fileLen > maxFileSize) {
			return false;
		}
		return true;
	}
	
	public static boolean checkImagesLen(String filePath, long maxFileSize) {
		// Same rule as the File overload; a missing path has length 0 and passes.
		File file = new File(filePath);
		long fileLen = file.length();
		
		if(fileLen > maxFileSize) {
			return false;
		}
		return true;
	}

	/**
	 * 返回压缩状态 true为成功，false为失败
	 * @param srcFilePath
	 * @param destFilePath
	 * @param scale
	 * @return
	 */
	public static boolean thumbnail(String srcFilePath,String destFilePath,float scale) {

		Image img;
        try {
            img = ImageIO.read(new File(srcFilePath));
        } catch (IOException e) {
            logger.error("文件" + srcFilePath + "不是图片:", e);
            return false;
        }
        if (img == null) {
            logger.error("文件" + srcFilePath + "不是图片");
            return false;
        }
        
        try {
        	// scale arrives as a percentage; 90 becomes 0.9.
        	scale = scale / 100;
        	// forceSize sets exact dimensions after truncation by the int cast, so a 1001 x 700
        	// image at 50 becomes 500 x 350. The source is read twice, once by ImageIO for its
        	// size and once by Thumbnailator.
        	Thumbnails.of(srcFilePath).forceSize((int)(img.getWidth(null) * scale), (int)(img.getHeight(null) * scale)).toFile(destFilePath);
			logger.info("文件压缩成功！");
			return true;
		} catch (IOException e) {
            logger.error("文件" + srcFilePath + "压缩失败:", e);
			return false;
		} //按图片的百分之几压缩
	}
	
	/**
	 * 返回压缩后的文件流，失败时返回null
	 * @param srcFilePath
	 * @param scale
	 * @return
	 */
	public static ByteArrayOutputStream thumbnail(String srcFilePath,float scale) {
		
		// Returned only on success; each failure path returns null.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		Image img;
        try {
            img = ImageIO.read(new File(srcFilePath));
        } catch (IOException e) {
            logger.error("文件" + srcFilePath + "不是图片:", e);
            return null;
        }
        if (img == null) {
            logger.error("文件" + srcFilePath + "不是图片");
            return null;
        }
        
        try {
        	scale = scale / 100;
        	// Same sizing as the file variant, but the encoded result is written to memory instead
        	// of to destFilePath.
        	Thumbnails.of(srcFilePath).forceSize((int)(img.getWidth(null) * scale), (int)(img.getHeight(null) * scale)).toOutputStream(byteArrayOutputStream);
			logger.info("文件压缩成功！");
        	return byteArrayOutputStream;
		} catch (IOException e) {
            logger.error("文件" + srcFilePath + "压缩失败:", e);
			return null;
		} //按图片的百分之几压缩
	}

	/**
	 * 按规定长宽压缩图片
	 */
	public static void compressFileProportiona(String srcFilePath, String destFilePath) {
		try {
			// Failures are only printed, so callers cannot tell whether destFilePath was written.
			Thumbnails.of(srcFilePath).size(4000, 6000).toFile(destFilePath);// 按图片的规定长宽进行压缩
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按比例压缩图片,压缩后的图片大小仍大于上限时,再次循环压缩。
	 * 中间压缩文件会被删除,直到压缩后的文件大小不大于上限
	 */
	public static List<ImageInfo> compressFileProportiona(List<ImageInfo>  imageInfoList) {

		// Holds the same ImageInfo objects as the input list, not copies.
		List<ImageInfo> imageInfoResultList = new ArrayList<>();
		//遍历list，判断文件大小
		for (int i = 0; i < imageInfoList.size(); i++) {
			ImageInfo imageInfo = imageInfoList.get(i);
			String filePath = imageInfo.getFilePath();
			
			File file = new File(filePath);
			long fileLen = file.length();
			
    		logger.info("文件大小:"+ fileLen);
			String desFilePath = null;
			long desLen = 0;
			// A file over Constant.LIMIT_MAX_FILE aborts the whole call with a RuntimeException.
			// Compressed files already written for earlier entries stay on disk.
			if(file.length() > Constant.LIMIT_MAX_FILE) {
				//TODO 整合异常情况处理
	    		logger.error("{\"head\":{\"code\":\"ICR000000002\",\"message\":\"上传的图片大小已超过5M！\"}}");
	    		throw new RuntimeException(filePath + "上传图片大小已超过上限!");
	    	}
			// Each pass compresses the previous pass's output. The original file (step 0) is never
			// deleted, and only intermediate outputs are removed. The loop ends once the output
			// is no larger than Constant.MAX_FILE, or when a pass fails, keeping the last file.
			if (file.length() > Constant.MAX_FILE) {
				int step = 0;
				do {
					float compressScale = 90f;
					String uuid = UUID.randomUUID().toString().replace("-", "");
					// Each pass gets a fresh UUID plus the extension taken from the last '.' of
					// the original name, in the original's directory.
					desFilePath = filePath.substring(0,filePath.lastIndexOf("/") + 1)
							+ uuid
							+ file.getName().substring(file.getName().lastIndexOf("."), file.getName().length());
					if (!thumbnail(filePath, desFilePath, compressScale)) {// 按图片的百分之几压缩
						// A failed pass keeps the previous file, which on the first pass is the
						// original.
						desFilePath = filePath;
						desLen = (new File(filePath)).length();
						break;
					}
					if (step != 0) {
						File delFile = new File(filePath);
						if (delFile.exists()) {
							delFile.delete();
						}
					}
					desLen = (new File(desFilePath)).length();
					filePath = desFilePath;
					step++;
				} while (desLen > Constant.MAX_FILE);
				System.out.println("压缩后文件名:" + desFilePath + "压缩后文件大小：" + desLen);
				logger.info("压缩后文件名:" + desFilePath + "压缩后文件大小：" + desLen);
				// Updates the caller's ImageInfo in place, so the input list also sees the
				// compressed path.
				imageInfo.setFilePath(desFilePath);
				imageInfoResultList.add(imageInfo);
			}else {
				//图片小于最大值，不需要压缩 直接返回原路径
	    		logger.info("图片无须压缩");
	    		imageInfoResultList.add(imageInfo);
			}
		}
		return imageInfoResultList;
	}
	
	/**
	 * 校验字符串是否为数字
	 * @param str
	 * @return
	 */
	public static boolean isNumber(String str) {
		if (str == null) {
			return false;
		}
		// Optional minus, digits, then an optional dot followed by digits. "-12.5" matches; "1.",
		// ".5", "+1" and "1e3" do not. The pattern is compiled on every call.
		Pattern pattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");
		return pattern.matcher(str).matches();
	}
	
}
