/*
 * Encodes a DataMap's String values as a presence flag plus modified UTF-8 per column, in the
 * order of a column list that each serialize call feeds the map's keys into. deserialize decodes
 * them back by position. A field's meaning is its index in that list, so bytes must be decoded
 * against the same column list that encoded them. serialize reuses one buffer, so an instance
 * serves one caller at a time.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UTFSerializer implements DataMapSerializer {
    /**
     * Position i in this list names field i of every encoding.
     */
    private ColumnList columnList;
    private ByteArrayOutputStream os;
    private DataOutputStream dos;
    private DataMapFactory dataMapFactory;

    public UTFSerializer(DataMapFactory dataMapFactory) {
        this.columnList = new ColumnList();

        this.os = new ByteArrayOutputStream();
        this.dos = new DataOutputStream(os);
        this.dataMapFactory = dataMapFactory;
    }

    public ColumnList getColumnList() {
        return this.columnList;
    }

    @Override
    public DataMap deserialize(byte[] bytes) throws IOException {
        DataMap dataMap = this.dataMapFactory.create();
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(is);
        int i = 0;
        // Reads flag pairs until the bytes run out; a false flag leaves that column out of the
        // map, and i advances either way to stay aligned.
        while (is.available() > 0) {
            if (dis.readBoolean()) {
                String val = dis.readUTF();
                dataMap.put(this.columnList.get(i), val);
            }
            i++;
        }
        return dataMap;
    }

    @Override
    public byte[] serialize(DataMap map) throws IOException {
        // Clearing the shared buffer keeps earlier records out, and toByteArray hands back a
        // separate copy.
        this.os.reset();
        for (String dataMapKey : map.keySet()) {
            this.columnList.add(dataMapKey);
        }

        for (String column : this.columnList) {
            // Every value must be a String or the cast fails; a listed column this map lacks is
            // written as absent.
            String val = (String) map.get(column);
            if (val != null) {
                this.dos.writeBoolean(true);
                this.dos.writeUTF(val);
            } else {
                this.dos.writeBoolean(false);
            }
        }

        return this.os.toByteArray();
    }

}
