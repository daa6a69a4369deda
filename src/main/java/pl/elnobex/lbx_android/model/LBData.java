/*
 * Decodes the datagrams of two logger models into LBData objects, which can be passed between
 * Android components as Parcelables. decodeData uses the command byte to tell live packets from
 * history packets and calls parse. parse checks the length and checksum, filters by model name,
 * walks the variable-length header items and passes the body to parseV1, parseV2 or parseRecords.
 * Each parser moves one cursor forward through mostly little-endian words, so the byte layout
 * lives in the order of the reads. The static deviceTypes map links the two paths: parseV1 stores
 * each device's type and parseRecords reads it back, getting 0 (SparseIntArray's default) for an
 * id never seen live.
 */
package pl.elnobex.lbx_android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import pl.elnobex.lbx_android.manager.UDPServer;

/**
 * One instance holds what was decoded from one packet, plus fields that this class never sets and
 * only carries through the Parcel; most arrays are preallocated at fixed sizes and filled by
 * index.
 */
public class LBData implements Parcelable {
    // static variable deviceTypes - needed when parsing history packets
    // deviceType numbers are not in packet header at that time
    // so we save deviceType when parsing realtime packets and use that info later when parsing histories
    public static SparseIntArray deviceTypes = new SparseIntArray();

    /**
     * Set by parseV1 to 0, 1 or 2 from the flag word, by parseV2 always to 3, and by parseRecords
     * from deviceTypes.
     */
    public int deviceType;

    // reads big-endian 32-bit value
    public static int readInt32(byte buffer[], int index) {
        // Each byte is masked to 0..255 before shifting, so sign extension cannot spill into
        // higher bits; a first byte of 0x80 or more still lands in bit 31, so bytes 80 00 00 01
        // give -2147483647.
        return ((buffer[index + 0] & 0xff) << 24) + ((buffer[index + 1] & 0xff) << 16)
                + ((buffer[index + 2] & 0xff) << 8) + ((buffer[index + 3] & 0xff) << 0);
    }

    // parses packet and returns LBData object, or null when packet is invalid
    public static LBData parse(int who, byte packet[], boolean history) {
        // who 1 accepts only the exact model "LB-533" and uses parseV2 or parseRecords(..., 1),
        // who 0 needs a model containing "LB-523", and any other value skips both model checks and
        // follows the who 0 path. A truncated or inconsistent packet shows up as an index
        // exception or as an IllegalArgumentException from Arrays.copyOfRange and is returned as
        // null.
        try {

            // Bytes 2 and 3 hold the announced packet length, big-endian, with the checksum byte
            // counted; 0x00 0x5A gives 90. Bytes past that length in the buffer are dropped by the
            // copy.
            int packetLen = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);

            byte packetData[] = new byte[packetLen];
            // A buffer shorter than packetLen makes arraycopy throw
            // ArrayIndexOutOfBoundsException, which parse turns into null.
            System.arraycopy(packet, 0, packetData, 0, packetLen);

            // The last byte inside the announced length is compared with what
            // UDPServer.calculateSum returns for the copied packet, and any difference rejects the
            // packet before a field is read.
            if (packetData[packetLen - 1] != UDPServer.calculateSum(packetData)) {

                return null;
            }

            int modelLen = packetData[5] & 0xff;
            // Byte 5 is the model item's length and its text starts at byte 7, with the item's
            // last byte left out, so modelLen 7 gives the six bytes 7 to 12; modelLen 0 makes the
            // range end before it starts and copyOfRange throws IllegalArgumentException.
            byte model[] = Arrays.copyOfRange(packetData, 7, modelLen - 1 + 7);

            String modelName = "";
            try {
                modelName = new String(model, "cp1250");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            // The LB-533 must match exactly, while the LB-523 check is a substring test, so longer
            // model texts that contain it still pass for who 0.
            if (!(modelName.compareTo("LB-533") == 0) && (who == 1)) return null;
            if (!(modelName.contains("LB-523")) && (who == 0)) return null;


            LBData data = new LBData();
            data.length = packetLen;
            data.deviceModel = modelName;

            // The model item begins at byte 7 and spans modelLen bytes, so the cursor now sits on
            // the length byte of the next item; modelLen 7 puts it at 14.
            int index = modelLen + 5 + 2;

            // That item spans its length byte's value plus two bytes; decodeData copies four bytes
            // starting just after its length byte as the session.
            index = index + 2 + (packetData[index] & 0xff);  // skipped not used data

            // The device id is read big-endian, unlike the body words, two bytes past the cursor.
            data.deviceId = readUInt16(packetData, index + 2, true);

            // After this step the byte at index - 1 marks whether a name item follows.
            index = index + 10;

            // Only the marker value 15 means a name is present: the byte at the cursor is then its
            // length, the text starts two bytes later and, as with the model, its last byte is
            // left out; any other marker leaves name unset and the cursor unmoved.
            int nameLen = packetData[index - 1] & 0xff;    // name detection
            if (nameLen == 15) {
                nameLen = packetData[index] & 0xff;
                index += 2;

                byte name[] = Arrays.copyOfRange(packetData, index, nameLen - 1 + index);

                try {
                    data.name = new String(name, "cp1250");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The cursor advances nameLen bytes from the text start; text at 30 with nameLen 8
                // lands at 38.
                index = index + nameLen;


            } else {

                nameLen = 0;

            }

            // The dataStartLen bytes after the length byte are copied into payload, but the cursor
            // is not moved past them; the fixed step below is used instead.
            int dataStartLen = packetData[index] & 0xff;   // data at beginning of packet
            data.payload = new byte[dataStartLen];
            index++;
            for (int i = 0; i < dataStartLen; i++)
                data.payload[i] = packetData[i + index];

            // comment length byte lies 10 bytes after the data length byte
            index = index + 9;

            int commentLen = packetData[index] & 0xff;


            // A comment takes its length plus four bytes and an absent one takes two, so either
            // way the cursor ends on the first body word. The two bytes before it are read as page
            // here and as headerA by parseRecords.
            if (commentLen > 0) index = index + commentLen + 4;
            else index += 2;

            // the word before the body holds the device's current logger page in live packets
            if (!history) data.page = readUInt16(packetData, index - 2, false);

            // Only parseV2 can reject a packet, through its identity words; a history page with a
            // bad checksum or no write flag comes back with recordCount 0 rather than null.
            if (who == 1) {
                if (!(history)) {
                    if (parseV2(packetData, index, data) == false) {
                        return null;
                    }
                } else {
                    LBData.parseRecords(packetData, index, data, 1);
                }

            } else {
                if (!(history)) {
                    parseV1(packetData, packetLen, index, data);
                } else {
                    LBData.parseRecords(packetData, index, data, 0);
                }
            }

            return data;

        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decodes a datagram received by UDPServer. Replies to a page request (command 0x89) are
     * history packets. The session item after the model is kept, so replies can echo it.
     */
    public static LBData decodeData(int deviceType, byte[] buffer) {
        // Byte 1 is the command byte.
        boolean history = (buffer[1] & 0xff) == 0x89;
        // deviceType becomes parse's who, so only 0 and 1 get the model-name checks.
        LBData data = parse(deviceType, buffer, history);
        if (data != null) {
            int modelLen = buffer[5] & 0xff;
            // Read from the raw buffer, this is the four bytes after the length byte of the item
            // that follows the model, the item parse skips without reading.
            data.session = Arrays.copyOfRange(buffer, modelLen + 8, modelLen + 12);
            // intervalMs is set only by the live parsers, so history packets and live packets
            // reporting a zero interval leave the timer off.
            data.timerEnabled = !history && data.intervalMs > 0;
        }
        return data;
    }

    /**
     * Decodes a live body as consecutive little-endian words, so inserting or removing one read
     * shifts every later field. Returns false only when the two identity words do not match, which
     * makes parse return null. The trailing logger section has its own catch, so running off the
     * packet end there keeps whatever was decoded up to that point.
     */
    public static boolean parseV2(byte[] data, int index, LBData record) {

        int next = 0;
        int next2 = 0;

        // Flags
        next = readUInt16(data, index, false);
        index += 2;
        int flags = next;

        // Sens. Flags
        next = readUInt16(data, index, false);
        index += 2;
        // Sensor flag bits 5 to 8 mark overflow on channels 1 to 4, and bits 9 and 10 mark the two
        // error symbols; the range check after the temperatures can also raise the first four.
        record.sensorErrors[0] = ((next >> 5) & 0x00000001) == 1; // overflow OL
        record.sensorErrors[1] = ((next >> 6) & 0x00000001) == 1; // overflow OL
        record.sensorErrors[2] = ((next >> 7) & 0x00000001) == 1; // overflow OL
        record.sensorErrors[3] = ((next >> 8) & 0x00000001) == 1; // overflow OL

        record.sensorErrors[4] = ((next >> 9) & 0x00000001) == 1; // error symbol
        record.sensorErrors[5] = ((next >> 10) & 0x00000001) == 1; // error symbol1


// Flags RH Sens.
        readUInt16(data, index, false);

        // The humidity flag word is read and dropped; only this cursor step matters.
        index += 2;

        // Bits 14 and 15 of the main flag word.
        record.flagsC[0] = ((flags >> 14) & 0x00000001) == 1;
        record.flagsC[1] = ((flags >> 15) & 0x00000001) == 1;

// Power_ext
        next = (flags & 0x000000004) >> 2;
        next2 = (flags & 0x000000008) >> 3;
        next = next & next2;
        next2 = (flags & 0x000000010) >> 4;
        next = next & next2;
        next2 = (flags & 0x000000020) >> 5;
        next = next & next2;

        if (next == 0) record.powered = true;
        else
            record.powered = false;

// Mode
        next = ((flags & 0x000000800) >> 11) * 2;  // * 2 (2^^1)
        next += ((flags & 0x000000400) >> 10) * 4; // * 4 (2^^2)
        next += ((flags & 0x000001000) >> 12);     // * 1 (2^^0)

        record.mode = next;
// FLAG end


        // ID
        next = readUInt16(data, index, false);
        index += 2;
        next2 = readUInt16(data, index, false);
        index += 2;

        // Both words must match exactly, so a packet from any other device sent through this path
        // is rejected here.
        if (next != 0x1111 || next2 != 0xcc) {
            return false;
        }

        record.deviceType = 3;

        // ID end

        //Digital Boolean
        next = readUInt16(data, index, false);
        index += 2;


        // Bits 0 to 7 hold below/above pairs for channels 1 to 4 in order, and bits 9 and 11 are
        // the two door alarms.
        record.belowLimit[0] = (((next >> 0) & 0x00000001) == 1);
        record.aboveLimit[0] = (((next >> 1) & 0x00000001) == 1);

        record.belowLimit[1] = (((next >> 2) & 0x00000001) == 1);
        record.aboveLimit[1] = (((next >> 3) & 0x00000001) == 1);

        record.belowLimit[2] = (((next >> 4) & 0x00000001) == 1);
        record.aboveLimit[2] = (((next >> 5) & 0x00000001) == 1);

        record.belowLimit[3] = (((next >> 6) & 0x00000001) == 1);
        record.aboveLimit[3] = (((next >> 7) & 0x00000001) == 1);

        record.doorAlarms[0] = (((next >> 9) & 0x00000001) == 1);
        record.doorAlarms[1] = (((next >> 11) & 0x00000001) == 1);

        // unused word
        readUInt16(data, index, false);
        index += 2;


        // Temperatures are signed tenths. The high byte is shifted without masking, so its sign
        // carries over: bytes 0x9C 0xFF give 156 - 256 = -100, which is -10.0.
        // CH1
        int tempValue = (data[index] & 0xff) + (data[index + 1] << 8);
        record.temps[0] = (float) tempValue / (float) 10.0;
        index += 2;
        // CH2
        tempValue = (data[index] & 0xff) + (data[index + 1] << 8);
        record.temps[1] = (float) tempValue / (float) 10.0;
        index += 2;
        // CH3
        tempValue = (data[index] & 0xff) + (data[index + 1] << 8);
        record.temps[2] = (float) tempValue / (float) 10.0;
        index += 2;
        // CH4
        tempValue = (data[index] & 0xff) + (data[index + 1] << 8);
        record.temps[3] = (float) tempValue / (float) 10.0;
        index += 2;

        // The two door words use the same signed layout as the temperatures but are stored
        // unscaled.
        tempValue = (data[index] & 0xff) + (data[index + 1] << 8);
        record.doorStates[0] = tempValue;
        index += 2;
        tempValue = (data[index] & 0xff) + (data[index + 1] << 8);
        record.doorStates[1] = tempValue;
        index += 2;

        // A reading at or below -100.0 or at or above 250.0 counts as out of range and raises that
        // channel's error flag even if the sensor flag word did not; only the four temperature
        // channels are checked.
        for (int i = 0; i < 4; i++) {

            if ((record.temps[i] <= -100.0f) || (record.temps[i] >= 250.0f)) {
                record.sensorErrors[i] = true; // overflow OL
            }

        }

        // skipped unused words
        index += 4;

        // Napiecie batteryVoltage
        next = readUInt16(data, index, false);
        index += 2;
        // The voltage arrives in hundredths: 365 gives 3.65.
        record.batteryVoltage = (float) next / (float) 100.0;

        // ILOSC sek V_int
        next = readUInt16(data, index, false);
        index += 2;
        // Seconds become milliseconds: 60 gives 60000. decodeData tests this value for
        // timerEnabled.
        record.intervalMs = next * 1000;

        long currentTimestamp = System.currentTimeMillis();
        // The phone's clock at decode time, unlike timestamp, which comes from the device.
        record.receivedAt = currentTimestamp;

        int alarmTemp = 0;

        // skipped unused word
        index += 2;

        next = readUInt16(data, index, false);
        index += 2;

        // alarmBit is bit 12 of this word, bit 4 of its high byte: 0x1000 gives 1, 0x0FFF gives 0.
        next2 = next >> 8;
        next2 = next2 & 0x000000FF;


        next2 = next2 & 0x00000010;

        alarmTemp = next2 >> 4;

        record.alarmBit = alarmTemp;

        // ILOSC sek RejestratorInLabel
        next = readUInt16(data, index, false);
        // The low byte is the logging interval, which the sample times treat as minutes; the high
        // byte goes to sampleStep, so 0x0305 gives interval 5 and sampleStep 3.
        int sek = next & 0x000000FF;
        index += 2;
        record.interval = sek;

        int records = next >> 8;
        records = records & 0x000000FF; // ILOSC rejestrowanych wartosci
        record.sampleStep = records;

        // Limity
        float minTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;
        float maxTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;

        // The limits arrive as min/max pairs of signed tenths per channel, channel 1 first, with
        // the same sign handling as the temperatures.
        record.lowLimits[0] = minTemp;
        record.highLimits[0] = maxTemp;

        // Limity dla innych kanalow

        // CH2
        minTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;
        maxTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;

        record.lowLimits[1] = minTemp;
        record.highLimits[1] = maxTemp;

        // CH3
        minTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;
        maxTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;

        record.lowLimits[2] = minTemp;
        record.highLimits[2] = maxTemp;

        // CH4
        minTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;
        maxTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;

        record.lowLimits[3] = minTemp;
        record.highLimits[3] = maxTemp;


// Rejestrator
        index += 2;

        // The two door limits are signed words at the cursor and four bytes past it, and the
        // 18-byte step then moves past the rest of that block.
        tempValue = (data[index + 4 * 0 + 0] & 0xff) + (data[index + 4 * 0 + 1] << 8);
        record.doorLimits[0] = tempValue;

        tempValue = (data[index + 4 * 1 + 0] & 0xff) + (data[index + 4 * 1 + 1] << 8);
        record.doorLimits[1] = tempValue;

        index += 18;

// Digitale
        byte digitalFlag = data[index + 1];
        // digitalFlag is the high byte of this word; the low byte is not used.
        index += 2;

        record.statusByte = digitalFlag;

        ArrayList<Integer> snBits = new ArrayList<>();
// ILOSC SENS W REJESTRATORZE
        int ileSens = 0;
        int look4One = 0;
        // Bits 0 to 5 mark the enabled logger channels: snBits lists them in ascending order and
        // ileSens counts them, which later fixes how interleaved values are assigned. Mask 0x13
        // gives snBits [0, 1, 4] and ileSens 3.
        for (int i = 0; i < 6; i++) {
            look4One = ((digitalFlag >> i) & 0x00000001);

            ileSens += look4One;
            if (look4One == 1) snBits.add(i);
        }


        // Flagi digital
// Alarmy
        record.statusFlags[0] = (((digitalFlag >> 0) & 0x00000001) == 1);
        record.statusFlags[1] = (((digitalFlag >> 1) & 0x00000001) == 1);
        record.statusFlags[2] = (((digitalFlag >> 2) & 0x00000001) == 1);
        record.statusFlags[3] = (((digitalFlag >> 3) & 0x00000001) == 1);
// AuxDigital
        record.auxFlags[0] = (((digitalFlag >> 4) & 0x00000001) == 1);
        record.auxFlags[1] = (((digitalFlag >> 5) & 0x00000001) == 1);

// Time
        next = readUInt16(data, index, false);
        index += 2;
        next2 = readUInt16(data, index, false);
        index += 2;
        // The device time is seconds since 2012-01-01 00:00 UTC, split into a low and a high word;
        // words 0x5180 and 0x0001 give 86400 s, one day past that base.
        final long secondsFrom2012 = (long) next + (next2 << 16);
        final long timeBaseStart2012 = 1325376000L;
        final long secondsFromEpoch = timeBaseStart2012 + secondsFrom2012;

        record.timestamp = secondsFromEpoch * 1000L;


// Aux_Valyes
        next = readUInt16(data, index, false);
        index += 2;
        next2 = readUInt16(data, index, false);
        index += 2;
        record.valueA = next;
        record.valueB = next2;

// Hi/ Lo symbols
        next = readUInt16(data, index, false) * 10;
        index += 2;
        int hihi = next;
        next = readUInt16(data, index, false) * 10;
        index += 2;
        int hi = next;
        next = readUInt16(data, index, false) * 10;
        index += 2;
        int lo = next;

        byte hiByte = data[index + 0];
        byte loByte = data[index + 1];
        index += 2;

        record.limitHH = hihi;
        record.limitH = hi;
        record.limitL = lo;

        // The signed level bytes are mapped from -120..120 onto 0..100 with integer division: 0
        // gives 50, 60 gives 75, -120 gives 0.
        int convertedLevelA = (120 + hiByte) * 100 / 240;
        int convertedLevelB = (120 + loByte) * 100 / 240;
        record.levelA = convertedLevelA;
        record.levelB = convertedLevelB;

        try {

// Rejestrator
// Time
            next = readUInt16(data, index, false);
            index += 2;
            next2 = readUInt16(data, index, false);
            index += 2;
            // The high byte of the second word is the number of logged samples, and its low byte
            // extends the minute count to 24 bits.
            record.recordCount = (next2 >> 8); // ILOSC rejestrowanych wartosci


// Obsluga miesiecy
            next = next | ((next2 & 0x000000FF) << 16);

            // This is the time of sample 0 in ms from the 2012 base; a minute count of 1440 lands
            // one day past it, and each later sample steps back by interval minutes.
            long timeBase_RJ = 1325376000000L;
            timeBase_RJ = timeBase_RJ + ((long) next * 60L * 1000L);


// Read values


            int sensorSlot = 0;
            int sampleNr = 0;

            // Values are interleaved, one word per enabled channel per sample in snBits order, so
            // the loop covers recordCount * ileSens words. With snBits [0, 4] and recordCount 2
            // the words are ch0 s0, ch4 s0, ch0 s1, ch4 s1. Channels 0 to 3 are signed tenths,
            // while 4 and 5 are stored raw.
            for (int i = 0; i < (record.recordCount * 2 * ileSens); i += 2) {
                int sensNr = snBits.get(sensorSlot);
                long rejTime = timeBase_RJ - ((long) record.interval * sampleNr * 60L * 1000L);

                record.recordTimes[sampleNr] = rejTime;

                int valHex = (data[index + i + 0] & 0xff) + (data[index + i + 1] << 8);

                switch (sensNr) {
                    case 0:
                        record.channel0[sampleNr] = (float) valHex / (float) 10.0;
                        break;

                    case 1:
                        record.channel1[sampleNr] = (float) valHex / (float) 10.0;
                        break;
                    case 2:
                        record.channel2[sampleNr] = (float) valHex / (float) 10.0;
                        break;

                    case 3:
                        record.channel3[sampleNr] = (float) valHex / (float) 10.0;
                        break;
                    case 4:
                        record.channel4[sampleNr] = (float) valHex;
                        break;
                    case 5:
                        record.channel5[sampleNr] = (float) valHex;
                        break;

                }

                // Once every enabled channel has a value for this sample, the next word starts the
                // next sample.
                sensorSlot++;
                if (sensorSlot >= ileSens) {
                    sensorSlot = 0;
                    // ZMIANA CZASU
                    sampleNr++;
                }
            }


        } catch (Exception e) {
        }


        // Reached even if the logger loop threw part way; samples read before that stay in record
        // and recordCount keeps the announced value.
        return true;
    }

    /**
     * Decodes a live body with no identity check, recording the type it derives into deviceTypes
     * for later history pages from the same deviceId. The logger section at the end is optional:
     * it is read only when the packet reaches past the LCD block.
     */
    public static void parseV1(byte[] data, int dataLen, int index, LBData record) {
        int flags = 0;
        int next = 0;
        int next2 = 0;

        // Flagi
        flags = readUInt16(data, index, false);
        index += 2;
        int sensFlags = readUInt16(data, index, false);
        index += 2;
        // Bit 0 selects type 1 (otherwise 0), and bit 15 overrides both with type 2, so flags
        // 0x8001 give 2; types 1 and 2 carry a second value per logged sample.
        next = flags & 0x00000001;

        if (next != 1) {
            record.deviceType = 0;
        }

        if (next == 1) {
            record.deviceType = 1;
        }


        next = flags & 0x00008000;
        if (next == 0x00008000) record.deviceType = 2;

        // The map is updated before the rest of the body is read, so a packet that fails later
        // still records its type.
        deviceTypes.put(record.deviceId, record.deviceType);

        next = (flags & 0x000000004) >> 2; // (flags >> 2)
        next2 = (flags & 0x000000008) >> 3;
        next = next & next2;
        next2 = (flags & 0x0000000010) >> 4;
        next = next & next2;
        next2 = (flags & 0x00000000020) >> 5;
        next = next & next2;

        if (next == 0) record.powered = true;
        else record.powered = false;


        next = ((flags & 0x000000800) >> 11) * 2;  // * 2 (2^^1)
        next += ((flags & 0x000000400) >> 10) * 4; // * 4 (2^^2)
        next += ((flags & 0x000001000) >> 12);     // * 1 (2^^0)

        record.mode = next;

        // Sensor flag bits 5 and 6 mark channel 1 below and above its limit; the comparison after
        // the limits can also set them.
        next = (sensFlags & 0x000000020) >> 5; // (sensFlags >> 5)
        record.belowLimit[0] = next == 1;

        next = (sensFlags & 0x000000040) >> 6; // (sensFlags >> 6)
        record.aboveLimit[0] = next == 1;

        // temp1
        index += 2;
        // One word before the temperature is skipped, and the temperature is signed tenths, as in
        // parseV2.
        next = (data[index] & 0xff) + (data[index + 1] << 8);
        index += 2;
        record.temps[0] = (float) next / (float) 10.0;

        if (record.temps[0] <= -100.0f || record.temps[0] >= 250.0f)
            record.sensorErrors[0] = true;

        // Only type 2 reads alarm bits 8, 12 and 15 and a humidity word, which is stored unscaled
        // in doorStates[0]; other types step over that word unread.
        if (record.deviceType == 2) {
            // LCD
            next = (sensFlags & 0x000000100) >> 8; // (sensFlags >> 8)
            record.doorAlarms[0] = next == 1;
            next = (sensFlags & 0x000001000) >> 12; // (sensFlags >> 12)
            record.flagsB[0] = next == 1;
            next = (sensFlags & 0x000008000) >> 15; // (sensFlags >> 15)
            record.flagsC[0] = next == 1;

            // rh1
            float hum = (float) readUInt16(data, index, false);
            record.doorStates[0] = (int) hum;
        }
        index += 2;

        // baterry
        next = readUInt16(data, index, false);
        index += 2;
        record.batteryVoltage = (float) next / (float) 100.0;

        // Interval
        next = readUInt16(data, index, false);
        index += 2;
        record.intervalMs = next * 1000;

        long currentTimestamp = System.currentTimeMillis();
        record.receivedAt = currentTimestamp;

        int alarmTemp = 0;
        // One word is skipped here, at the same point where parseV2 skips one.
        index += 2;

        next = readUInt16(data, index, false);
        index += 2;
        next2 = next >> 8;
        next2 = next2 & 0x000000FF;
        next2 = next2 & 0x00000010;
        alarmTemp = next2 >> 4;
        record.alarmBit = alarmTemp;

        next = readUInt16(data, index, false);
        index += 2;
        int sek = next & 0x000000FF;
        record.interval = sek;
        int records = next >> 8;
        records = records & 0x000000FF;
        record.sampleStep = records;


        // minT1
        float minTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;

        // maxT1
        float maxTemp = ((data[index + 0] & 0xff) + (data[index + 1] << 8)) / 10.0f;
        index += 2;

        record.lowLimits[0] = minTemp;
        record.highLimits[0] = maxTemp;

        // For type 2 the humidity limit is the signed word two bytes past the cursor; the 8-byte
        // step skips the whole block for every type.
        if (record.deviceType == 2) {
            // RH1 limit
            record.doorLimits[0] = (data[index + 2] & 0xff) + (data[index + 3] << 8);
        }
        index += 8;

        // Limit flags already set by the device are kept; otherwise the reading is compared with
        // the limits, so 31.5 against maxTemp 30.0 sets aboveLimit[0].
        if (!record.belowLimit[0]) {
            if (record.temps[0] < minTemp) {
                record.belowLimit[0] = true;
            }
        }
        if (!record.aboveLimit[0]) {
            if (record.temps[0] > maxTemp) {
                record.aboveLimit[0] = true;
            }
        }

        // Time
        next = readUInt16(data, index, false);
        index += 2;
        next2 = readUInt16(data, index, false);
        index += 2;
        final long secondsFrom2012 = (long) next + (next2 << 16);
        final long timeBaseStart2012 = 1325376000L;
        final long secondsFromEpoch = timeBaseStart2012 + secondsFrom2012;

        record.timestamp = secondsFromEpoch * 1000L;

        // LCD Value
        next = readUInt16(data, index, false);
        index += 2;

        next2 = readUInt16(data, index, false);
        index += 2;
        record.valueA = next;
        record.valueB = next2;

        // LCD LimitHH
        int limitHH = readUInt16(data, index, false) * 10;
        index += 2;

        // LCD LimitH
        int limitH = readUInt16(data, index, false) * 10;
        index += 2;

        // LCD LimitL
        int limitL = readUInt16(data, index, false) * 10;
        index += 2;

        // LCD LimitLL & LimitL
        byte hiByte = data[index + 0];
        byte loByte = data[index + 1];
        index += 2;


        record.limitHH = limitHH;
        record.limitH = limitH;
        record.limitL = limitL;

        int convertedLevelA = (120 + hiByte) * 100 / 240;
        record.levelA = convertedLevelA;
        int convertedLevelB = (120 + loByte) * 100 / 240;
        record.levelB = convertedLevelB;


        // A packet ending before the logger section returns here, with recordCount at its default
        // 0 and no record times.
        if (index + 2 >= dataLen) return;

        // Rejestrator
        int minutesLow = readUInt16(data, index, false);

        index += 2;
        int countAndMinutesHigh = readUInt16(data, index, false);

        index += 2;

        record.recordCount = (countAndMinutesHigh >> 8); // ILOSC rejestrowanych wartosci

        // At most 20 samples are kept, which fits recordValues and recordExtras even when each
        // sample takes two words.
        if (record.recordCount > 20) {
            record.recordCount = 20;
        }


        // This is the same 24-bit minute count as in parseV2, converted to ms from the 2012 base,
        // with each later sample stepping back by interval minutes.
        long timeBase_RJ = (minutesLow + ((countAndMinutesHigh & 0x000000FF) << 16)) * 60L * 1000L + 1325376000000L;


        int maxReg = record.recordCount;


        int wordNr = 0;

        // wordNr counts words, not samples: types 1 and 2 use two words per sample (value, then
        // extra), so sample i starts at word 2i, while other types use one word.
        for (int i = 0; i < maxReg; i++) {

            int pos = index + 2 * wordNr;
            // Only the first word of each sample is checked against the packet length; on a short
            // packet recordCount drops to the number of samples fully read.
            if (pos + 1 >= dataLen) {
                // packet shorter than announced - keep what was read
                record.recordCount = i;
                return;
            }

            int valHex = ((data[pos] & 0xff) + (data[pos + 1] << 8));
            float value = (float) valHex / (float) 10.0;
            record.recordValues[i] = value;

            if (record.deviceType == 2 || record.deviceType == 1) {
                // rh
                wordNr++;
                // The extra word is tenths for type 1 and unscaled for type 2.
                float rhval = readUInt16(data, index + 2 * wordNr, false) / (record.deviceType == 1 ? 10.0f : 1.0f);
                record.recordExtras[i] = rhval;
            }


            long rejTime = timeBase_RJ - i * record.interval * 60 * 1000;

            record.recordTimes[i] = rejTime;
            wordNr++;
        }


        return;
    }

    /**
     * Decodes a history page: an 8-byte block header (channel mask, interval, 24-bit start minute,
     * sample count, checksum) followed by the samples. The block needs a write flag and a matching
     * checksum, otherwise recordCount becomes 0. who 0 gives one value per sample with an optional
     * extra; who 1 interleaves the enabled channels as parseV2 does. Unlike the live parsers,
     * sample times count forward from the start minute.
     */
    public static void parseRecords(byte[] data, int index, LBData record, int who) {

        int next = 0;
        int next2 = 0;

        // headerA is the word just before the body, the same word live packets read as page, and
        // headerB is the word at the body start; the page itself begins after headerB.
        next = (data[index - 2] & 0xff);
        next2 = (data[index - 1] & 0xff) << 8;
        next = next + next2;
        next2 = next;
        record.headerA = next2;

        next = data[index + 0] & 0xff;
        next2 = data[index + 1] & 0xff;
        next = next + (next2 << 8);
        next2 = next;
        record.headerB = next2;
        index = index + 2;

        // The page copy leaves out the packet's trailing checksum byte.
        byte packetData[] = Arrays.copyOfRange(data, index, data.length - 1);

        int sens = (packetData[0] & 0x000000FF);
        int sek = (packetData[1] & 0x000000FF);

        boolean mimaWrite = false;
        if (who == 0) {
            next = (sens >> 7) & 0x00000001;
            mimaWrite = next == 1;

        } else {
            // For who 0, bit 7 of the mask is the write flag; for who 1, any nonzero mask counts
            // as written.
            mimaWrite = sens == 0 ? false : true;
        }

        next = (packetData[2] & 0xff);
        next2 = (packetData[3] & 0xff) << 8;
        next = next + next2;

        next2 = (packetData[4] & 0xff) << 16;
        next = next + next2;
        // The start is a 24-bit minute count from 2012-01-01 UTC; bytes A0 05 00 give 1440
        // minutes, which is 86400000 ms past the base.
        long rejTime = ((long) next) * 60L * 1000L + 1325376000000L;

        int sampleCount = (packetData[5] & 0xff);

        next = (packetData[6] & 0xff);
        next2 = (packetData[7] & 0xff) << 8;
        next = next + next2;
        int checksum = next;

        // For who 0, a clear bit 0 means two bytes per sample and a set bit 0 means four (value
        // plus extra); who 1 recomputes valSize from the channel count below.
        boolean sensWrite = (sens & 0x000000001) == 0;

        record.interval = sek;
        // The type comes from the last live packet of this deviceId decoded by parseV1, or 0 if
        // none was seen.
        record.deviceType = deviceTypes.get(record.deviceId);

        record.hasRecords = true;
        record.recordCount = sampleCount;
        int valSize = ((sensWrite) ? 2 : 4) * sampleCount;  // bytes of sample data

        ArrayList<Integer> snBits = new ArrayList<>();
// ILOSC SENS W REJESTRATORZE
        int sensorCount = 1;
        int look4One = 0;
        if (who == 1) {
            sensorCount = 0;
            for (int i = 0; i < 6; i++) {
                look4One = ((sens >> i) & 0x00000001);

                sensorCount += look4One;
                if (look4One == 1) snBits.add(i);
                // Flagi
// Alarmy
                if (i < 4) record.statusFlags[i] = look4One == 1;
// AuxDigital
                if (i > 3) record.auxFlags[i - 4] = look4One == 1;
            }
            valSize = sensorCount * sampleCount * 2;

        }

        // copyOfRange pads with zeros when valSize + 8 runs past the page, so a short page does
        // not throw here, and the padding counts as zero in the checksum and the samples.
        byte recordBlock[] = Arrays.copyOfRange(packetData, 0, valSize + 8);

        // The checksum is the plain sum of all block bytes taken unsigned, skipping the two
        // checksum bytes. Block 80 05 00 00 00 01 cs cs FA 00 (who 0, one 2-byte sample) sums to
        // 128 + 5 + 1 + 250 = 384, so bytes 6 and 7 must be 80 01, and the sample reads as 25.0.
        int chkSum = 0;
        for (int i = 0; i < recordBlock.length; i++) {
            if (i != 6 && i != 7)
                chkSum += (recordBlock[i] & 0xff);
        }

        // hasRecords was already set to true, so callers must check recordCount to tell a rejected
        // page from an accepted one.
        if (mimaWrite == false) {

            record.recordCount = 0;
            return;

        }

        if ((chkSum != checksum)) {

            record.recordCount = 0;
            return;

        }

        // Each sample is signed tenths at interval minutes after rejTime; with four-byte samples
        // the loop jumps one extra word to read the extra, so i still walks exactly valSize bytes.
        if (who == 0) {
            int sampleNr = 0;
            for (int i = 0; i < valSize; i += 2) {
                int value = (recordBlock[i + 8 + 0] & 0xff) + (recordBlock[i + 8 + 1] << 8);

                float miValue = value / 10.0f;

                long cTime = ((long) record.interval * sampleNr * 60L * 1000L) + rejTime;

                record.recordValues[sampleNr] = miValue;

                if (sensWrite == false) {
                    i += 2;
                    value = readUInt16(recordBlock, i + 8, false);
                    // The extra is divided by 10 for type 1 and kept raw for the other types.
                    miValue = value / (float) (record.deviceType == 1 ? 10 : 1);
                    record.recordExtras[sampleNr] = miValue;
                }

                record.recordTimes[sampleNr] = cTime;
                sampleNr++;
            }

        } else {
            int sensorSlot = 0;
            int sampleNr = 0;
            // The same interleaving as in parseV2 (sensorCount words per sample, in ascending
            // channel order), but here the times count forward from rejTime.
            for (int i = 0; i < valSize; i += 2) {
                int sensNr = snBits.get(sensorSlot);

                long cTime = ((long) record.interval * sampleNr * 60L * 1000L) + rejTime;

                record.recordTimes[sampleNr] = cTime;


                int value = (recordBlock[i + 8 + 0] & 0xff) + (recordBlock[i + 8 + 1] << 8);
                switch (sensNr) {
                    case 0: // temp1_rej
                        record.channel0[sampleNr] = (float) value / (float) 10.0;
                        break;

                    case 1: // temp2_rej
                        record.channel1[sampleNr] = (float) value / (float) 10.0;
                        break;
                    case 2: // temp3_rej
                        record.channel2[sampleNr] = (float) value / (float) 10.0;
                        break;

                    case 3: // temp4_rej
                        record.channel3[sampleNr] = (float) value / (float) 10.0;
                        break;
                    case 4:
                        record.channel4[sampleNr] = (float) value;
                        break;
                    case 5:
                        record.channel5[sampleNr] = (float) value;
                        break;

                }

                sensorSlot++;
                if (sensorSlot >= sensorCount) {
                    sensorSlot = 0;
                    // ZMIANA CZASU
                    sampleNr++;
                }
            }

        }
    }

    /**
     * Both bytes are masked, so unlike the inline signed reads the result is always 0..65535;
     * bytes 12 34 give 0x1234 big-endian and 0x3412 little-endian.
     */
    public static int readUInt16(byte buffer[], int index, boolean bigEndian) {
        int value;
        if (bigEndian) {

            value = (buffer[index] & 255) << 8 | buffer[index + 1] & 255;
        } else {

            value = buffer[index] & 255 | (buffer[index + 1] & 255) << 8;
        }
        return value;
    }

    /**
     * Instances are rebuilt through the Parcel constructor, which must read the fields in exactly
     * the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<LBData> CREATOR = new Parcelable.Creator<LBData>() {
        public LBData createFromParcel(Parcel p) {
            return new LBData(p);
        }

        public LBData[] newArray(int size) {
            return new LBData[size];
        }
    };

    /**
     * The announced packet length in bytes, checksum byte included.
     */
    public int length;
    public String deviceModel;
    public String note;
    public int deviceId;

    public String name = "";

    /**
     * The logging interval, used as the number of minutes between logged samples.
     */
    public int interval;
    public int sampleStep;
    // flagi alarmów
    public boolean statusFlags[] = new boolean[4];

    /**
     * Filled from mask bits 4 and 5, after statusFlags takes bits 0 to 3.
     */
    public boolean auxFlags[] = new boolean[2];

    /**
     * Temperatures already divided by 10; parseV1 fills only the first.
     */
    public float temps[] = new float[4];
    public int doorStates[] = new int[2];

    // dla kazdej temperatury jest
    public float lowLimits[] = new float[4];
    public float highLimits[] = new float[4];
    public int doorLimits[] = new int[2];


    public boolean belowLimit[] = new boolean[4];
    public boolean aboveLimit[] = new boolean[4];
    public boolean doorAlarms[] = new boolean[2];
    public boolean flagsB[] = new boolean[2];
    public boolean flagsC[] = new boolean[2];
    public boolean sensorErrors[] = new boolean[6];

    public float batteryVoltage;
    public int intervalMs;
    public boolean powered;
    /**
     * Set by the live parsers only.
     */
    public long receivedAt;
    public long timestamp;
    public byte[] payload;
    public int mode;
    public int valueA, valueB;
    public int headerA, headerB;
    public int limitHH, limitH, limitL;
    public int levelA, levelB;

    public boolean hasRecords = false;
    public int recordCount;
    /**
     * recordValues and recordExtras are filled by parseV1 and by parseRecords with who 0, and
     * channel0 to channel5 by parseV2 and by parseRecords with who 1. recordTimes is shared by all
     * of them and indexed by sample number.
     */
    public float recordValues[] = new float[64];
    public float recordExtras[] = new float[64];
    public long recordTimes[] = new long[128];
    public float channel0[] = new float[128];
    public float channel1[] = new float[128];
    public float channel2[] = new float[128];
    public float channel3[] = new float[128];
    public float channel4[] = new float[128];
    public float channel5[] = new float[128];

    public boolean flagOne = false;
    public boolean flagTwo = false;
    public boolean flagThree = false;
    public int state = 0;
    public String tag;

    public int statusByte;
    public int alarmBit;

    public byte[] session = new byte[4];
    /**
     * Set only for live packets, from the word just before the body.
     */
    public int page;
    // set by the service and the LBX client, not by the decoder
    public String ipAddress;
    public int port;
    // battery level shown on the main screen's tiles (icon)
    public int batteryLevel;
    /**
     * Set by decodeData: true only for a live packet with a positive intervalMs.
     */
    public boolean timerEnabled;
    public boolean pendingReset;
    public int positionId;
    public boolean sent;
    public boolean ended;
    // transmission timings (ms) and efficiency (%) shown on the status screen
    public int c1Time, c2Time, c3Time;
    public int ePercent1, ePercent2;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the Parcel layout, so adding, removing or moving a
        // field needs the same change at the same place in the Parcel constructor.
        dest.writeInt(length);
        dest.writeString(deviceModel);
        dest.writeString(note);
        dest.writeInt(deviceId);
        dest.writeString(name);

        dest.writeInt(deviceType);
        dest.writeInt(interval);
        dest.writeInt(sampleStep);
        dest.writeBooleanArray(statusFlags);
        dest.writeBooleanArray(auxFlags);
        dest.writeFloatArray(temps);
        dest.writeLong(timestamp);
        dest.writeIntArray(doorStates);
        dest.writeFloat(batteryVoltage);
        dest.writeInt(mode);
        dest.writeFloatArray(lowLimits);
        dest.writeFloatArray(highLimits);
        dest.writeIntArray(doorLimits);

        dest.writeBooleanArray(belowLimit);
        dest.writeBooleanArray(aboveLimit);
        dest.writeBooleanArray(doorAlarms);
        dest.writeBooleanArray(flagsB);
        dest.writeBooleanArray(flagsC);
        dest.writeByte((byte) (powered ? 1 : 0));
        dest.writeInt(intervalMs);
        dest.writeLong(receivedAt);
        // payload can be null on an instance that never went through parse, and writeByteArray and
        // createByteArray carry null through unchanged.
        dest.writeByteArray(payload);
        dest.writeInt(valueA);
        dest.writeInt(valueB);
        dest.writeInt(headerA);
        dest.writeInt(headerB);
        dest.writeInt(limitHH);
        dest.writeInt(limitH);
        dest.writeInt(limitL);
        dest.writeInt(levelA);
        dest.writeInt(levelB);
        dest.writeByte((byte) (hasRecords ? 1 : 0));
        dest.writeInt(recordCount);
        dest.writeFloatArray(recordValues);
        dest.writeFloatArray(recordExtras);
        dest.writeLongArray(recordTimes);
        dest.writeFloatArray(channel0);
        dest.writeFloatArray(channel1);
        dest.writeFloatArray(channel2);
        dest.writeFloatArray(channel3);
        dest.writeFloatArray(channel4);
        dest.writeFloatArray(channel5);

        dest.writeByte((byte) (flagOne ? 1 : 0));
        dest.writeByte((byte) (flagTwo ? 1 : 0));
        dest.writeByte((byte) (flagThree ? 1 : 0));
        dest.writeInt(state);
        dest.writeString(tag);
        dest.writeBooleanArray(sensorErrors);
        dest.writeInt(statusByte);
        dest.writeInt(alarmBit);
        dest.writeByteArray(session);
        dest.writeInt(page);
        dest.writeString(ipAddress);
        dest.writeInt(port);
        dest.writeInt(batteryLevel);
        dest.writeByte((byte) (timerEnabled ? 1 : 0));
        dest.writeByte((byte) (pendingReset ? 1 : 0));
        dest.writeInt(positionId);
        dest.writeByte((byte) (sent ? 1 : 0));
        dest.writeByte((byte) (ended ? 1 : 0));
        dest.writeInt(c1Time);
        dest.writeInt(c2Time);
        dest.writeInt(c3Time);
        dest.writeInt(ePercent1);
        dest.writeInt(ePercent2);
    }

    /**
     * All fields keep their defaults and preallocated arrays; parse fills a fresh instance.
     */
    public LBData() {
    }

    /**
     * Reads run in writeToParcel's order, and each create* call replaces a preallocated array with
     * one of the length that was written.
     */
    public LBData(Parcel p) {

        length = p.readInt();
        deviceModel = p.readString();
        note = p.readString();
        deviceId = p.readInt();
        name = p.readString();

        deviceType = p.readInt();
        interval = p.readInt();
        sampleStep = p.readInt();

        statusFlags = p.createBooleanArray();
        auxFlags = p.createBooleanArray();

        temps = p.createFloatArray();
        timestamp = p.readLong();
        doorStates = p.createIntArray();
        batteryVoltage = p.readFloat();
        mode = p.readInt();

        lowLimits = p.createFloatArray();
        highLimits = p.createFloatArray();
        doorLimits = p.createIntArray();

        belowLimit = p.createBooleanArray();
        aboveLimit = p.createBooleanArray();

        doorAlarms = p.createBooleanArray();
        flagsB = p.createBooleanArray();
        flagsC = p.createBooleanArray();

        powered = p.readByte() != 0;
        intervalMs = p.readInt();
        receivedAt = p.readLong();
        payload = p.createByteArray();
        valueA = p.readInt();
        valueB = p.readInt();

        headerA = p.readInt();
        headerB = p.readInt();
        limitHH = p.readInt();
        limitH = p.readInt();
        limitL = p.readInt();
        levelA = p.readInt();
        levelB = p.readInt();

        hasRecords = p.readByte() != 0;
        recordCount = p.readInt();
        recordValues = p.createFloatArray();
        recordExtras = p.createFloatArray();
        recordTimes = p.createLongArray();
        channel0 = p.createFloatArray();
        channel1 = p.createFloatArray();
        channel2 = p.createFloatArray();
        channel3 = p.createFloatArray();
        channel4 = p.createFloatArray();
        channel5 = p.createFloatArray();
        flagOne = p.readByte() != 0;
        flagTwo = p.readByte() != 0;
        flagThree = p.readByte() != 0;

        state = p.readInt();
        tag = p.readString();

        sensorErrors = p.createBooleanArray();
        statusByte = p.readInt();
        alarmBit = p.readInt();
        session = p.createByteArray();
        page = p.readInt();
        ipAddress = p.readString();
        port = p.readInt();
        batteryLevel = p.readInt();
        timerEnabled = p.readByte() != 0;
        pendingReset = p.readByte() != 0;
        positionId = p.readInt();
        sent = p.readByte() != 0;
        ended = p.readByte() != 0;
        c1Time = p.readInt();
        c2Time = p.readInt();
        c3Time = p.readInt();
        ePercent1 = p.readInt();
        ePercent2 = p.readInt();
    }
}
