/*
 * Renders QR codes with ZXing into JPEG files. Both encode methods build a black-and-white image
 * in createImage and save it through write. The fixed-size variant can first paint a logo over the
 * centre with insertLogo. Exceptions other than ServiceException are turned into a QR_ERROR
 * ServiceException.
 */
package com.belvinex.biz.crm.util;

import com.appleframework.exception.ServiceException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 二维码生成（ZXing），输出JPEG图片
 */
public class BarcodeFactory {

	private static final int QR_SIZE = 300;

	private static final String FORMAT = "jpg";

	/**
	 * 生成300×300二维码，logo文件存在时绘制在中间（约1/5大小）
	 */
	public static void encode(String content, String logoPath, String outPath) throws ServiceException {
		try {
			BufferedImage image = createImage(content, QR_SIZE, QR_SIZE);
			// A missing logo path, or one that is not a file, just skips the logo.
			if (logoPath != null && new File(logoPath).isFile()) {
				insertLogo(image, logoPath);
			}
			write(image, outPath);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException("QR_ERROR", "二维码生成失败");
		}
	}

	/**
	 * 生成指定大小的二维码
	 */
	public static void encode(String content, int width, int height, String outPath) throws ServiceException {
		try {
			write(createImage(content, width, height), outPath);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException("QR_ERROR", "二维码生成失败");
		}
	}

	/**
	 * 生成二维码图片（TYPE_INT_RGB，JPEG不支持透明通道）
	 */
	private static BufferedImage createImage(String content, int width, int height) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 lets non-ASCII content such as Chinese text be encoded. Level H, the highest
		// correction level, lets the code still scan with its centre covered by a logo.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// A narrow quiet zone one module wide.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		// The image follows the matrix's own width and height.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		return image;
	}

	/**
	 * 在二维码中间绘制logo
	 */
	private static void insertLogo(BufferedImage image, String logoPath) throws Exception {
		BufferedImage logo = ImageIO.read(new File(logoPath));
		// ImageIO.read returns null for a file it can't decode; the code is then written without a
		// logo.
		if (logo == null) {
			return;
		}
		// For the 300×300 code this gives a 60×60 logo at (120, 120). It sits on a white pad 2 px
		// wider on each side, with a light grey frame.
		int width = image.getWidth() / 5;
		int height = image.getHeight() / 5;
		int x = (image.getWidth() - width) / 2;
		int y = (image.getHeight() - height) / 2;
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setColor(Color.WHITE);
			g.fillRect(x - 2, y - 2, width + 4, height + 4);
			g.drawImage(logo.getScaledInstance(width, height, Image.SCALE_SMOOTH), x, y, null);
			g.setStroke(new BasicStroke(1f));
			g.setColor(Color.LIGHT_GRAY);
			g.drawRect(x - 2, y - 2, width + 3, height + 3);
		} finally {
			g.dispose();
		}
	}

	/**
	 * 保存为JPEG，自动创建上级目录
	 */
	private static void write(BufferedImage image, String outPath) throws Exception {
		File file = new File(outPath);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// ImageIO.write returns false when no writer exists for the format, which is reported as
		// QR_ERROR.
		if (!ImageIO.write(image, FORMAT, file)) {
			throw new ServiceException("QR_ERROR", "二维码生成失败");
		}
	}
}
