package com.ralrolio.digiinverter1.ota;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the CS key database: for each build id, each key's name, index, offset in the firmware
 * image and length, as in res/raw/cskey_db.xml:
 * {@code <cskeys><build id="5"><key name="..." id="1" offset="16" length="6"/>...</build></cskeys>}.
 */
public class CsKeyXmlParser {
    /**
     * A database on external storage that takes the place of the bundled one when it exists.
     */
    public static final String CSKEY_XML_FILE = Environment.getExternalStorageDirectory().getPath() + "/cskey_db.xml";

    /**
     * Returns the keys of the given build id, or of the database's first build for build id 0;
     * the list is empty when the database has no such build.
     */
    public ArrayList<CskeyItem> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ArrayList<CskeyItem> list = new ArrayList<>();
        boolean inBuild = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "build".equals(parser.getName())) {
                inBuild = buildId == 0 || Integer.parseInt(parser.getAttributeValue(null, "id")) == buildId;
            } else if (event == XmlPullParser.START_TAG && "key".equals(parser.getName()) && inBuild) {
                list.add(new CskeyItem(parser.getAttributeValue(null, "name"),
                        Integer.parseInt(parser.getAttributeValue(null, "id")),
                        Integer.parseInt(parser.getAttributeValue(null, "offset")),
                        Integer.parseInt(parser.getAttributeValue(null, "length"))));
            } else if (event == XmlPullParser.END_TAG && "build".equals(parser.getName()) && inBuild) {
                break;
            }
        }
        return list;
    }
}
