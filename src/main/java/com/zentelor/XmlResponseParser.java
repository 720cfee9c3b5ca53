/*
 * Parses an XML message body and forwards its contents to a ControlListener. Elements two levels
 * below the document root are read, keeping the text of metadata and status and the number in
 * currentTime. Metadata whose text before the first colon is "ERROR", in any case, is reported as
 * an error event; otherwise the time and status are reported as updates. Parse failures and
 * missing metadata end the call without any listener callback.
 */
package com.zentelor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.b.a.a.api.ControlListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlResponseParser {
	static int count = 0;

	public static void parseResponse(String xmlResponse,
			final ControlListener listener) {
		// Null or empty input returns at once, which covers a POST that had no body.
		if (xmlResponse == null || xmlResponse.equals("")) {
			return;
		}
		DocumentBuilderFactory docBuilderFactory = null;
		float currentTime = 0;
		InputStream streamResponse = null;
		String metadata;
		String status;
		status = metadata = null;
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// reject document type declarations so that no external entities are resolved
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException pce) {
			// the platform parser does not support this feature
		}
		// The string is turned back into bytes with the platform default charset before parsing.
		streamResponse = new ByteArrayInputStream(xmlResponse.getBytes());
		try {
			Node node = null;
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(streamResponse);
			Element docEle = doc.getDocumentElement();
			if (docEle == null)
				return;
			NodeList lstArticles = docEle.getChildNodes();
			int intArticlesLength = lstArticles.getLength();
			// Each element child of the root is scanned, and its own element children carry the
			// fields, so deeper nesting is not read.
			for (int i = 0; i < intArticlesLength; i++) {
				Node articlesNode = (Node) lstArticles.item(i);
				if (articlesNode.getNodeType() == Node.ELEMENT_NODE) {
					if (articlesNode.getNodeType() == Node.ELEMENT_NODE) {
						for (node = articlesNode.getFirstChild(); node != null; node = node
								.getNextSibling()) {
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								if (node.getNodeName().equalsIgnoreCase(
										"targetApp")) {

								} else if (node.getNodeName()
										.equalsIgnoreCase("metadata")) {
									// An element with no child node makes getFirstChild() null;
									// the resulting exception is caught below and ends the call.
									metadata = node.getFirstChild().getNodeValue();
								} else if (node.getNodeName().equalsIgnoreCase(
										"url")) {

								} else if (node.getNodeName().equalsIgnoreCase(
										"status")) {
									status = node.getFirstChild().getNodeValue();
								} else if (node.getNodeName().equalsIgnoreCase(
										"currentTime")) {
									// A currentTime that is not a number throws
									// NumberFormatException, also handled below; if the element is
									// absent, currentTime stays 0.
									currentTime = Float.parseFloat(node.getFirstChild()
											.getNodeValue());
								}
							}
						}

					}
				}
			}

			try {
				streamResponse.close();
			} catch (IOException ioe) {

				ioe.printStackTrace();
			}

			// Without metadata there is nothing to report, so the listener is not called.
			if (metadata == null) {
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Only the text between the first and second colon is sent: "ERROR:disk:full" reports
		// "disk", and "ERROR" alone reports an empty array.
		if ((metadata.split(":")[0]).equalsIgnoreCase("ERROR")) {
			final String[] parts = metadata.split(":");
			final String content = (parts.length > 1 ? parts[1] : "");
			listener.onErrorEventUTF8(content.getBytes());
		} else {
			// status is still null here if the message had no status element.
			listener.onProcessUpdate(currentTime);
			listener.onStatusUpdate(status);
		}
	}

}
