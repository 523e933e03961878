package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.XmlNode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class JarConfig implements ConfigPage {
	
	@Override
	public String getMenuName() {
		return "Upgrade"; //$NON-NLS-1$
	}

	@Override
	public String getPageName() {
		return "upgrade"; //$NON-NLS-1$
	}

	@Override
	public String getRefreshRate() {
		if (jarClient != null) {
			return "2"; //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public boolean isActive(String routerResponse) {
		return true;
	}  
		
	private static String jarStatus;
	private static MessageSender jarClient = null;
	private static String filePath = null;
	
	@Override
	public void printPage(PrintWriter writer) {
		writer.println("<div class=\"panel\">"); //$NON-NLS-1$
		writer.println("<div class=\"panel_header\">Upgrade</div>"); //$NON-NLS-1$
		if (jarClient != null) {
			updateJarStatus();
			writer.println(jarStatus);
		} else {
			writer.println("<FORM ENCTYPE='multipart/form-data' method='POST'>"); //$NON-NLS-1$
			writer.println("<INPUT TYPE='file' NAME='jar'>"); //$NON-NLS-1$
			writer.println("<INPUT TYPE='submit' VALUE='upgrade'>"); //$NON-NLS-1$
			writer.println("</FORM>"); //$NON-NLS-1$
		}
		writer.println("</div>"); //$NON-NLS-1$
	}

	private boolean isFileUploadRequest(HttpServletRequest req) {
		String contentType = req.getContentType();
		return (contentType != null) && (contentType.indexOf("multipart/form-data") > -1); //$NON-NLS-1$
	}

	@Override
	public int handleClick(HttpServletRequest req) throws IOException, ServletException {
		if (isFileUploadRequest (req)) {
			handleFileUpload (req, true);
		}
		return ConfigPage.HANDLED_NOW_PRINT;
	}

	public void handleFileUpload(HttpServletRequest req, boolean async) throws IOException {
		handleUpload(req);
		jarClient = new MessageSender("jarconf"); //$NON-NLS-1$
		runJar(jarClient, filePath);
		jarStatus = "File uploaded"; //$NON-NLS-1$
		if (!async) {
			jarClient.stop();
			jarClient = null;
		}
	}

	private void handleUpload(HttpServletRequest req) throws IOException {
		DataInputStream in = new DataInputStream(req.getInputStream());
		int formDataLength = req.getContentLength();
		byte dataBytes[] = new byte[formDataLength];
		int byteRead = 0;
		int totalBytesRead = 0;
		// read the whole request body
		while (totalBytesRead < formDataLength) {
			byteRead = in.read(dataBytes, totalBytesRead, formDataLength - totalBytesRead);
			if (byteRead < 0) {
				break;
			}
			totalBytesRead += byteRead;
		}
		// one char per byte, so that the offsets below are byte offsets whatever the platform charset
		String file = new String(dataBytes, "ISO-8859-1"); //$NON-NLS-1$
		// Get the file name
		String saveFile = file.substring(file.indexOf("filename=\"") + 10); //$NON-NLS-1$
		saveFile = saveFile.substring(0, saveFile.indexOf("\n")); //$NON-NLS-1$
		saveFile = saveFile.substring(
				saveFile.lastIndexOf("\\") + 1,saveFile.indexOf("\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// keep only the base name so the file stays in the temp directory
		saveFile = saveFile.substring(saveFile.lastIndexOf("/") + 1); //$NON-NLS-1$
		if ((saveFile == null) || (saveFile.length() == 0)) {
			throw new IOException("No file given"); //$NON-NLS-1$
		}
		// Saving... step 2.1: identifying contentType and boundary string
		String contentType = req.getContentType();
		String bondary = contentType.substring(contentType.lastIndexOf("=") + 1,contentType.length()); //$NON-NLS-1$
		// Saving... Step 2.2: identifying the beginning of the actual file content
		int pos;  
		pos = file.indexOf("filename=\""); //$NON-NLS-1$
		pos = file.indexOf("\n", pos) + 1; //$NON-NLS-1$
		pos = file.indexOf("\n", pos) + 1; //$NON-NLS-1$
		pos = file.indexOf("\n", pos) + 1;    
		int boundaryLocation = file.indexOf(bondary, pos) - 4;
		int startPos  =((file.substring(0, pos)).getBytes("ISO-8859-1")).length; //$NON-NLS-1$
		int endPos =((file.substring(0, boundaryLocation)).getBytes("ISO-8859-1")).length; //$NON-NLS-1$
		// Saving... Step 2.3: create a file output stream
		filePath = System.getProperty("java.io.tmpdir") + "/" + saveFile; //$NON-NLS-1$ //$NON-NLS-2$
		FileOutputStream fileOut = new FileOutputStream(filePath);
		// Saving... Step 2.4: write the file content to file system
		fileOut.write(dataBytes, startPos , (endPos - startPos));
		fileOut.flush();
		fileOut.close();
	}

	private void runJar(MessageSender sender, String path) {
		// compose a run request
		ClientId myId = sender.getId();
		Fcml fcml = new Fcml(myId, new ClientId(myId.getDomain(), "jrs").toString()); //$NON-NLS-1$
		FluidObject object = new FluidObject(new MethodId("run")); //$NON-NLS-1$
		object.putAttribute("url", "file://" + path); //$NON-NLS-1$ //$NON-NLS-2$
		fcml.addChild(object);
		sender.doSendMessage(fcml);
	}
	
	/**
	 * Updates the jar status from the pending responses on
	 * jar_client; once a final status arrives the uploaded file
	 * is deleted and the client stopped
	 */
	private void updateJarStatus() {
		if (jarClient == null) {
			return;
		}
		XmlNode envelope;
		while ((envelope = jarClient.getMessage()) != null) {
			String from = envelope.getAttributeValue("from"); //$NON-NLS-1$
			if (!from.startsWith("jrs")) { //$NON-NLS-1$
				continue;
			}
			XmlNode body = (XmlNode) envelope.getChildren().iterator().next();
			jarStatus = body.getAttributeValue("text"); //$NON-NLS-1$
			int status = Integer.parseInt(body.getAttributeValue("status")); //$NON-NLS-1$
			if (status == 200 || status >= 400) {
				File f = new File(filePath);
				if (f.exists()) {
					f.delete();
				}
				jarClient.stop();
				jarClient = null;
				return;
			}
		}
	}

	@Override
	public void refresh() {
		
	}
	
}
