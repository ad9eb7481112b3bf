package com.teltatec.adapter.idp.shocard.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes a QR code of the data as a PNG image in a data URI (data:image/png;base64,...), for an
 * image source in a template. Empty data gives "".
 */
public class GenerateQRCode {

	private static final Logger logger = LogManager.getLogger(GenerateQRCode.class);

	public static String create(String data, int width, int height) {
		if (data == null || data.isEmpty()) {
			return "";
		}

		try {
			BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(matrix, "PNG", png);

			return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
		} catch (WriterException | IOException e) {
			logger.error(e);
			return "";
		}
	}
}
