/*
 * Keeps string key-value pairs in device record stores, one pair per record, so that each named
 * store works as a small map. The public methods first find a record by scanning for its key
 * through execute's seek, then read, add, replace or delete that record by its ID. Every operation
 * opens the store and closes it again before returning, so no handle is kept between calls.
 * Failures are swallowed and come back as null, false or 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStorage
{
	/**
	 * Names of record stores; a caller passes one as the store argument and a key inside it, as
	 * with SETTINGS_STORE and PIN_STORE.
	 */
	public static String FAVORITES_STORE = "Favorites";
    public static String SETTINGS_STORE = "Settings";
    public static String EULA_STORE = "EULA";

    public static String GUID_STORE = "GUID";

	//Store for client-side parental controls
	public static String PIN_STORE = "Parental_PIN";

	public static String LAST_OPEN_STORE = "Last_Open";

	public RecordStorage(){}

    //Remove the record stored under a key
    public boolean removeByKey(String storeName, String key)
    {
        // Seek returns 0 when the key or the store is missing; record IDs start at 1, so deleting
        // ID 0 then fails inside execute and the method returns false.
        int id = execute(storeName, false, 3, 0, null, key);

        return execute(storeName, false, 1, id, null, null) > 0;
    }

    //Look up the value stored under a key
    public String getValue(String store, String key)
    {
        int recordId = execute(store, false, 3, 0, null, key);
        // Zero covers both a missing key and an unreadable store.
        if(recordId == 0) return null;

        byte[] raw = readRecord(store, recordId);
        if(raw == null) return null;

        // True selects the second string in the record, the value, rather than the key.
        return decodePair(raw, true);
    }

    //Add or replace the value stored under a key
    public boolean putValue(String store, String key, String value)
    {
        byte[] raw = encodePair(key, value);
        if(raw == null) return false;

        // Seek opens read-only, so a store that does not exist yet yields 0 here and the pair goes
        // to the add branch.
        int recordId = execute(store, false, 3, 0, null, key);
        if(recordId == 0)
        {
            // Procedure 0 opens with canWrite set, which creates the store on first use.
            return execute(store, true, 0, 0, raw, null) > 0;
        }

        // Procedure 2 overwrites the found record in place, so its ID and the key's position stay
        // the same.
        return execute(store, true, 2, recordId, raw, null) > 0;
    }

    //Return all keys in the given store
    public Vector readAll(String storeName)
    {
        Vector results = new Vector();
        RecordStore rs = null;
        RecordEnumeration re = null;

        try
        {
            rs = RecordStore.openRecordStore(storeName, false);
            re = rs.enumerateRecords(null, null, false);

            while(re.hasNextElement())
            {
                // Passing false to decodePair yields only the key of each record.
                String record = decodePair(rs.getRecord(re.nextRecordId()), false);

                results.addElement(record);
            }
        }
        catch(Exception e){/*Store does not exist*/}

        if(re != null) re.destroy();
        closeStore(rs);
        return results;
    }

    //Perform database operation on given store
    private int execute(String storeName, boolean canWrite, int procedure,
                        int recordId, byte[] data, String keyExp)
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        String truncated;

        //Return code is the requested record's ID when seeking
        int item = 0;
        // Starts as failure; each branch clears it only after its store call returns, so any
        // exception or a failed seek leaves it set.
        boolean error = true;

        try
        {
            rs = RecordStore.openRecordStore(storeName, canWrite);

            //Add
            if(procedure == 0)
            {
                rs.addRecord(data, 0, data.length);
                error = false;
            }

            //Delete
            else
            if(procedure == 1)
            {
                rs.deleteRecord(recordId);
                error = false;
            }

            //Replace
            else
            if(procedure == 2)
            {
                rs.setRecord(recordId, data, 0, data.length);
                error = false;
            }

            //Seek by key
            else
            if(procedure == 3)
            {
                re = rs.enumerateRecords(null, null, false);

                //Search loop
                while(re.hasNextElement())
                {
                    recordId = re.nextRecordId();
                    truncated = decodePair(rs.getRecord(recordId), false);

                    // The first record whose key matches ends the scan; if the same key were
                    // stored twice, only the first one in enumeration order would be found.
                    if(truncated.compareTo(keyExp) == 0)
                    {
                        item = recordId;
                        error = false;
                        break;
                    }
                }
            }
        }
		catch (Exception e){error = true;}

        //Release even if operation threw exception
        if(re != null) re.destroy();
        closeStore(rs);

        //Return record ID if seeking, otherwise success flag
        if(error) return 0;
        // Seek reports the record ID it found, while add, delete and replace report 1 for success,
        // so callers treat any value above 0 as success.
        if(procedure == 3) return item;
        return 1;
    }

    private byte[] readRecord(String storeName, int recordId)
    {
        byte[] data = null;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore(storeName, false);
            data = rs.getRecord(recordId);
        }
        catch(Exception e){/*Store does not exist*/}

        //Release even if operation threw exception
        closeStore(rs);
        return data;
    }

    private void closeStore(RecordStore rs)
    {
        try
        {
            if(rs != null)
            rs.closeRecordStore();
        }catch(Exception e){}
    }

    //Serialize a key and value into a record
    private byte[] encodePair(String key, String value)
    {
        byte[] raw = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // writeUTF stores a two-byte length before the encoded text, so decodePair can read
            // the key and then the value back in the same order.
            dos.writeUTF(key);
            dos.writeUTF(value);

            raw = baos.toByteArray();

            // A null key or value, or text whose encoding is longer than 65535 bytes, makes
            // writeUTF throw, and the pair is then rejected as null.
            baos.close();
            dos.close();
        }catch(Exception e){return null;}

        return raw;
    }

    //Read the key, or the value when parseValue is set, from a record
    private String decodePair(byte[] raw, boolean parseValue)
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        String key, value;

        try
        {
            bais = new ByteArrayInputStream(raw);
            dis = new DataInputStream(bais);

            key = dis.readUTF();
            value = dis.readUTF();

            bais.close();
            dis.close();
        }catch(Exception e){return null;}

        // Both strings are always read, so a record that lacks a value yields null even when only
        // the key is wanted.
        if(parseValue) return value;
        return key;
    }

}
