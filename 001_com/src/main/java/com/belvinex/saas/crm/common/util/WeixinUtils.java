/*
 * Static helpers for producing images with text and moving files over SFTP. createImage reads a
 * base image from a stream, draws a string on it in a configured font and hex colour parsed by
 * getColor, and returns JPEG bytes. openServer opens a ChannelSftp from the html.resource.*
 * properties; that channel is then passed to Uploand and download, which leave it open. Errors are
 * logged and turn into null returns.
 */
package com.belvinex.saas.crm.common.util;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.util.SFTPFileTool;
import com.jcraft.jsch.ChannelSftp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeixinUtils {
	
	private static final Logger log = LoggerFactory.getLogger(WeixinUtils.class);

	/**
	 * 在底图上绘制文字，返回JPEG图片字节
	 * @param fontMap 包含 fontStr（要绘制的字符串）、x/y（坐标）、fontSize（字体大小，像素单位）、
	 *                fontfamily（字体类型）、fontColor（字体颜色）、type（"4" 为竖向逐字绘制，其余为横向）
	 * @param inputStream 要画字的底图
	 * @return 图片字节，失败时为null
	 */
	public static byte[] createImage(Map<String,String> fontMap,InputStream inputStream){
		byte[] bytes = null;
		String fontStr = fontMap.get("fontStr");
		char[] charArray = fontStr.toCharArray();
		// x, y and fontSize are parsed before the try, so a missing or non-numeric value throws
		// NumberFormatException to the caller instead of yielding null.
		int x = Integer.parseInt(fontMap.get("x"));
		int y =  Integer.parseInt(fontMap.get("y"));
		int fontSize = Integer.parseInt(fontMap.get("fontSize"));
		String fontfamily = fontMap.get("fontfamily");
		String fontColor = fontMap.get("fontColor");
		String type = fontMap.get("type");
		try {
			
			BufferedImage bufferedImage = ImageIO.read(inputStream);
			int width = bufferedImage.getWidth(null);
			int height = bufferedImage.getHeight(null);
			// The base image is copied onto a new TYPE_INT_RGB canvas, which has no alpha channel,
			// before drawing and JPEG encoding.
			BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB); 
			Graphics g = image.createGraphics();
			g.drawImage(bufferedImage, 0, 0, width, height, null);
			g.setColor(getColor(fontColor));
			Font font = new Font(fontfamily,Font.PLAIN,fontSize);
			g.setFont(font);
			// Type "4" draws vertically, last character first, each one fontSize above the
			// previous, starting fontSize above y. For "AB" with y=100 and fontSize=20, B goes at
			// y=80 and A at y=60, so the text reads top-down.
			if("4".equals(type)){
				for (int i = charArray.length -1; i >= 0 ; i--) {
					y = y - fontSize;
					g.drawString(charArray[i]+"",x,y);
				}
			}else{
				String str = new String(fontStr.getBytes(),"utf-8");
				g.drawString(str,x,y);
			}
			
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "JPEG", out);
			 bytes = out.toByteArray();
			out.close();
		} catch (IOException e) {
			log.error(e.getMessage(),e);
			
		}catch (Exception e) {
			log.error(e.getMessage(),e);
			
		}
		return bytes;
	}

	
	/**
	 * 开启sftp
	 * @return
	 */
	public static ChannelSftp openServer(){
		String server = PropertyConfigurer.getString("html.resource.server","");
		int port = Integer.valueOf(PropertyConfigurer.getString("html.resource.port",""));
		String username = PropertyConfigurer.getString("html.resource.username","");
		String pwd = PropertyConfigurer.getString("html.resource.userpwd","");
		ChannelSftp sftp = null;
		try {
			sftp = SFTPFileTool.connect(server, port, username, pwd);
		} catch (ServiceException e) {
			e.printStackTrace();
			log.error(e.getMessage(),e);
		}
		return sftp;
	}
	
	/**
	 * 上传图片
	 * @param sftp
	 * @param file
	 * @param imageName
	 * @return
	 */
	public static String Uploand(ChannelSftp sftp,File file,String imageName){
		// The returned URL is composed only from html.resource.url,
		// html.image.resource.db.save.path and imageName; the upload call does not affect it.
		String savePath = PropertyConfigurer.getString("html.image.resource.save.path","");
		String returnUrl = PropertyConfigurer.getString("html.resource.url","")+
							PropertyConfigurer.getString("html.image.resource.db.save.path","")+imageName;
		SFTPFileTool.upload(savePath,file, sftp);
		return returnUrl;
	}
	
	/**
	 * 下载图片
	 * @param sftp
	 * @param fileName
	 * @param directory
	 * @return 返回图片流
	 */
	public static InputStream download(ChannelSftp sftp,String fileName,String directory){
		InputStream inputStream = null;
		try {
			log.info("cd "+directory);
			// cd changes the channel's current directory, so later relative paths on the same
			// channel resolve from directory; any failure prints the trace and returns null.
			sftp.cd(directory);
			log.info("fileName："+fileName);
			inputStream = sftp.get(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputStream;
	}
	
	
	/**
	 * Parses a color code of the format "#RRGGBB" or "RRGGBB" into a Color instance.
	 *
	 * @param color A String color code.
	 * @return A Color instance or null if the String can't be parsed
	 */
	public static Color getColor(String color) {
		 // A leading '#' is stripped and then exactly six hex digits are required; "#FF8000" gives
		 // r=255, g=128, b=0. An empty string throws StringIndexOutOfBoundsException at charAt(0).
		 if (color.charAt(0) == '#') { // parse the rgb format
			 color=color.substring(1);
		 }
		 if (color.length() != 6) {
			 return null;
		 }
		 try {
			 int r = Integer.parseInt(color.substring(0, 2), 16);
			 int g = Integer.parseInt(color.substring(2, 4), 16);
			 int b = Integer.parseInt(color.substring(4), 16);
			 return new Color(r, g, b);
		 } catch (NumberFormatException nfe) {
			 return null;
		 }
	 }
	
}
