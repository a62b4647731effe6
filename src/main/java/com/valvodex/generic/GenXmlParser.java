package com.valvodex.generic;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the volume files and the save-info documents.
 *
 * A volume file is a root element with an optional nextUpdate date, holding "item" elements, each
 * with its puzzle id, mask and the puzzle's own document as text.
 */
public class GenXmlParser {
	/**
	 * One instance is shared by all callers, created on first use.
	 */
	private static GenXmlParser shared = null;

	/**
	 * Synchronized so that two threads asking at once still get the same instance.
	 */
	public static synchronized GenXmlParser getSharedParser() {
		if (shared == null) {
			shared = new GenXmlParser();
		}
		return shared;
	}

	public static class VolumeData {
		private final ArrayList<String> puzzleIds = new ArrayList<>();
		private final ArrayList<Integer> puzzleMasks = new ArrayList<>();
		private String nextUpdateDate = "";

		public ArrayList<String> getPuzzleIds() {
			return puzzleIds;
		}

		public ArrayList<Integer> getPuzzleMasks() {
			return puzzleMasks;
		}

		public String getNextUpdateDate() {
			return nextUpdateDate;
		}
	}

	public static class PuzzleIdsData {
		private final VolumeData volumeData;

		PuzzleIdsData(VolumeData volumeData) {
			this.volumeData = volumeData;
		}

		public ArrayList<String> getVolumePuzzleId() {
			return volumeData.getPuzzleIds();
		}

		public String nextUpdateDate() {
			return volumeData.getNextUpdateDate();
		}
	}

	public static class SaveData {
		private final NSDictionary dictionary;

		SaveData(NSDictionary dictionary) {
			this.dictionary = dictionary;
		}

		private String get(String key) {
			NSObject value = dictionary.objectForKey(key);
			return value != null ? value.toString() : "";
		}

		public String getTimeTotal() {
			return get("TimeTotal");
		}

		public String getSolved() {
			return get("Solved");
		}

		public String getEmpty() {
			return get("Empty");
		}

		public String getLastSaveDate() {
			return get("LastSaveDate");
		}
	}

	/**
	 * Reads a volume file; each puzzle document is handed to the volumes store under its id as it
	 * is read.
	 */
	public VolumeData volumeParser(InputStream stream) throws Exception {
		return parseVolume(stream, true);
	}

	/**
	 * Reads only the puzzle ids and the next-update date of a volume file.
	 */
	public PuzzleIdsData puzzleIdsParser(InputStream stream) throws Exception {
		return new PuzzleIdsData(parseVolume(stream, false));
	}

	/**
	 * Items are read in document order, so a puzzle's id and mask share the same index in the two
	 * lists.
	 */
	private VolumeData parseVolume(InputStream stream, boolean storeDocuments) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		Element root = document.getDocumentElement();
		VolumeData data = new VolumeData();
		// The DOM returns "" for a missing attribute, so the date is never null.
		data.nextUpdateDate = root.getAttribute("nextUpdate");
		// Finds "item" elements at any depth below the root, not only direct children.
		NodeList items = root.getElementsByTagName("item");
		for (int index = 0; index < items.getLength(); index++) {
			Element item = (Element) items.item(index);
			String puzzleId = item.getAttribute("id");
			data.puzzleIds.add(puzzleId);
			// A missing or non-numeric mask throws and ends the whole parse. Documents of earlier
			// items have already been handed to the store by then.
			data.puzzleMasks.add(Integer.parseInt(item.getAttribute("mask")));
			if (storeDocuments) {
				// The text includes CDATA content and is trimmed of surrounding whitespace.
				GenVolumesManager.getSharedManager().setPuzzleData(puzzleId, item.getTextContent().trim());
			}
		}
		return data;
	}

	/**
	 * Reads a save-info property list.
	 */
	public SaveData saveParser(String plist) throws Exception {
		// Throws ClassCastException when the root of the property list is not a dictionary.
		return new SaveData((NSDictionary) PropertyListParser.parse(plist.getBytes(StandardCharsets.UTF_8)));
	}
}
