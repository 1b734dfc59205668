/*
 * Opens an MDF4 file, walks its block links once to learn its channel groups and channels, and
 * later decodes the records of chosen channels into double arrays. The constructor runs
 * readStructure, which goes from the HD block through the DG, CG and CN blocks, reading their TX
 * names and CC conversions, via block(); dataSegments collects where each group's records lie.
 * getSignalInfos lists channels from that structure. getSignalData groups a request by channel
 * group and calls readValues, which streams the records chunk by chunk through fill and decodes
 * each value with Channel.value. Every read uses an absolute position on the one open FileChannel.
 */
package de.vw.exam.client.mdf4.reader;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read access to an ASAM MDF 4.x file (little-endian blocks: ID block at 0, HD block at 64, then
 * DG/CG/CN/TX/CC/DT/DL blocks joined by links).
 * <p>
 * Each channel group is listed under the name {@code <acquisition name>_<n>}, n counting the
 * channel groups of the file from 1 (e.g. "Engine_1"; "_2" when the group has no acquisition
 * name). Its signals are its numeric channels (unsigned/signed integers and IEEE floats of either
 * byte order) except the master channel; the master (time) channel gives the time value of each
 * record, or the record index when the group has none. Identity and linear conversions are
 * applied, other conversions are ignored (raw values). Read are sorted data groups whose records
 * lie in one DT block or a DL list of DT blocks; unsorted groups (several channel groups in one
 * data group) are left out, compressed data (DZ, HL) is rejected.
 * </p>
 * The file stays open until {@link #close()} is called.
 */
public class Mdf4Access {

    /** Records read per chunk at most. */
    private static final int CHUNK_RECORDS = 4096;

    /**
     * Reads always pass an absolute position, so no read depends on where an earlier one stopped.
     */
    private final FileChannel file;

    /** Channel groups by name, in file order. */
    private final Map<String, Group> groups = new LinkedHashMap<>();

    /** Blocks read so far; more blocks than the file can hold means a link loop. */
    private long blocksRead;

    /**
     * Opens the file and reads its structure (groups and channels, not the values).
     *
     * @param path path of the MDF4 file
     * @throws IOException if the file can't be read or is no (supported) MDF4 file
     */
    public Mdf4Access(String path) throws IOException {
        file = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
        try {
            readStructure();
        } catch (IOException | RuntimeException e) {
            // Closed here because a failed constructor leaves the caller no object to close; the
            // original exception is then rethrown.
            file.close();
            throw e;
        }
    }

    /**
     * @return the signals of each channel group, keyed by group name in file order
     */
    public Map<String, Collection<SignalInfo>> getSignalInfos() {
        Map<String, Collection<SignalInfo>> result = new LinkedHashMap<>();
        for (Group group : groups.values()) {
            List<SignalInfo> infos = new ArrayList<>();
            for (Channel channel : group.channels) {
                // The same test as Group.find, so every signal listed here can be requested again
                // by its names.
                if (channel != group.master && channel.isSignal()) {
                    infos.add(new SignalInfo(group.name, channel.name));
                }
            }
            // A group without signals still gets an entry, with an empty collection.
            result.put(group.name, infos);
        }
        return result;
    }

    /**
     * Reads the values of the given signals. Each group's data is read once per call.
     *
     * @param signalInfos signals by group and channel name
     * @return one entry per found signal, in the order given; unknown signals are left out
     * @throws UncheckedIOException if the data can't be read
     */
    public List<SignalData> getSignalData(Collection<SignalInfo> signalInfos) {
        // Requested channels per group, so a group's records are read once even when several of
        // its signals are asked for.
        Map<Group, List<Channel>> wanted = new LinkedHashMap<>();
        List<Channel> order = new ArrayList<>();
        for (SignalInfo info : signalInfos) {
            Group group = groups.get(info.getGroupName());
            // A request with an unknown group or channel name is dropped here without an error.
            Channel channel = group == null ? null : group.find(info.getSignalName());
            if (channel != null) {
                wanted.computeIfAbsent(group, g -> new ArrayList<>()).add(channel);
                // Keeps the request order; a signal named twice appears twice in the result.
                order.add(channel);
            }
        }
        Map<Channel, SignalData> read = new LinkedHashMap<>();
        try {
            for (Map.Entry<Group, List<Channel>> entry : wanted.entrySet()) {
                readValues(entry.getKey(), entry.getValue(), read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<SignalData> result = new ArrayList<>();
        for (Channel channel : order) {
            // Never null, because every channel in order was also put into wanted and so was read.
            result.add(read.get(channel));
        }
        return result;
    }

    /**
     * Closes the file.
     */
    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            // nothing left to free
        }
    }

    private void readStructure() throws IOException {
        // The ID block is the first 64 bytes. Its identifier must start with MDF, and the version
        // number at byte 28 must be at least 400 (4.10 is stored as 410).
        ByteBuffer id = read(0, 64);
        String fileId = ascii(id, 0, 8);
        int version = Short.toUnsignedInt(id.getShort(28));
        if (!fileId.startsWith("MDF") || version < 400) {
            throw new IOException("Not an MDF 4 file (" + fileId.trim() + " " + version + ")");
        }
        // The HD block always follows the ID block; its first link points to the first data group.
        Block hd = block(64, "##HD");
        int groupNo = 0;
        for (long dgPos = hd.links[0]; dgPos != 0;) {
            Block dg = block(dgPos, "##DG");
            // Size in bytes of the record ID that comes before each record's channel bytes.
            int recIdSize = Byte.toUnsignedInt(dg.data.get(0));
            List<Block> cgs = new ArrayList<>();
            // All CG blocks are collected first, because whether the data group is sorted depends
            // on how many there are.
            for (long cgPos = dg.links[1]; cgPos != 0; cgPos = cgs.get(cgs.size() - 1).links[0]) {
                cgs.add(block(cgPos, "##CG"));
            }
            for (Block cg : cgs) {
                // Counts every channel group, the skipped ones too, so names follow the file's
                // numbering and may have gaps.
                groupNo++;
                // Only a data group with a single channel group is added; with several, the
                // records of different groups are mixed together and are not read.
                if (cgs.size() == 1) {
                    addGroup(cg, groupNo, recIdSize, dataSegments(dg.links[2]));
                }
            }
            dgPos = dg.links[0];
        }
    }

    private void addGroup(Block cg, int groupNo, int recIdSize, List<long[]> segments) throws IOException {
        String acqName = text(cg.links[2]);
        // The running number keeps names unique, so the map never replaces a group; without an
        // acquisition name the name is just "_" plus the number, e.g. "_3".
        Group group = new Group((acqName == null ? "" : acqName) + "_" + groupNo);
        // The record count the group declares; readValues limits it to the bytes actually present.
        group.cycleCount = cg.data.getLong(8);
        group.recIdSize = recIdSize;
        // Record size is the record ID bytes plus the data bytes and invalidation bytes the CG
        // block gives, e.g. 1 + 16 + 1 = 18.
        group.recordSize = recIdSize + Integer.toUnsignedLong(cg.data.getInt(24))
            + Integer.toUnsignedLong(cg.data.getInt(28));
        group.segments = segments;
        for (long cnPos = cg.links[1]; cnPos != 0;) {
            Block cn = block(cnPos, "##CN");
            Channel channel = new Channel();
            channel.name = text(cn.links[2]);
            channel.type = Byte.toUnsignedInt(cn.data.get(0));
            channel.dataType = Byte.toUnsignedInt(cn.data.get(2));
            channel.bitOffset = Byte.toUnsignedInt(cn.data.get(3));
            channel.byteOffset = Integer.toUnsignedLong(cn.data.getInt(4));
            channel.bitCount = cn.data.getInt(8);
            // A channel without a linear conversion keeps offset 0 and factor 1.
            readConversion(cn.links[4], channel);
            if (channel.name == null) {
                channel.name = "";
            }
            group.channels.add(channel);
            // The first master or virtual master becomes the time source. Master types pass
            // isSignal, so any later master channel is listed as an ordinary signal.
            if ((channel.type == 2 || channel.type == 3) && group.master == null) {
                group.master = channel;
            }
            cnPos = cn.links[0];
        }
        groups.put(group.name, group);
    }

    /** Takes offset and factor of a linear conversion; other conversions are not applied. */
    private void readConversion(long ccPos, Channel channel) throws IOException {
        if (ccPos == 0) {
            return;
        }
        Block cc = block(ccPos, "##CC");
        // Type 1 is linear, value = offset + factor * raw, with its two parameters at bytes 24 and
        // 32; the length check makes sure both are there.
        if (cc.data.get(0) == 1 && cc.data.limit() >= 40) {
            channel.offset = cc.data.getDouble(24);
            channel.factor = cc.data.getDouble(32);
        }
    }

    /** @return {file position, length} of each DT block holding the group's records, in order */
    private List<long[]> dataSegments(long pos) throws IOException {
        List<long[]> segments = new ArrayList<>();
        while (pos != 0) {
            Block block = block(pos, null);
            if (block.id.equals("##DT")) {
                // One DT block holds all the records; its data starts right after the 24-byte
                // header, since a DT block has no links.
                segments.add(new long[] {pos + 24, block.length - 24});
                return segments;
            }
            if (!block.id.equals("##DL")) {
                throw new IOException("Unsupported data block " + block.id + " at " + pos);
            }
            // In a DL block, link 0 leads to the next DL block and links 1 onward lead to its DT
            // blocks, in record order.
            for (int i = 1; i < block.links.length; i++) {
                Block dt = block(block.links[i], "##DT");
                segments.add(new long[] {block.links[i] + 24, dt.length - 24});
            }
            pos = block.links[0];
        }
        return segments;
    }

    private void readValues(Group group, List<Channel> channels, Map<Channel, SignalData> out)
        throws IOException {
        long available = 0;
        for (long[] segment : group.segments) {
            available += segment[1];
        }
        // The count is the smallest of the declared records, the whole records the segments hold,
        // and a limit on Java array size. For example, 10000 declared records and 800000 bytes at
        // 100 bytes per record give 8000. Math.max(1, ...) keeps a zero record size from dividing
        // by zero.
        int count = (int) Math.min(Math.min(group.cycleCount, available / Math.max(1, group.recordSize)),
            Integer.MAX_VALUE - 8);
        double[] time = new double[count];
        double[][] values = new double[channels.size()][count];
        int recSize = (int) group.recordSize;
        // Up to 4096 records per chunk, fewer so that a chunk stays within 16 MiB, and at least
        // one. For example, 100-byte records give 4096 and 10000-byte records give 1677.
        int chunkRecords = Math.max(1, Math.min(CHUNK_RECORDS, (1 << 24) / Math.max(1, recSize)));
        // One buffer serves every chunk; it is sized for the largest chunk, or for one record when
        // the group has none.
        byte[] chunk = new byte[recSize * Math.min(Math.max(count, 1), chunkRecords)];
        // Segment index and offset within that segment, carried from chunk to chunk so that fill
        // goes on where the last chunk ended.
        long[] cursor = {0, 0};
        for (int start = 0; start < count; start += chunkRecords) {
            // The last chunk may be shorter; for example, 8000 records are read as 4096 and then
            // 3904.
            int n = Math.min(chunkRecords, count - start);
            fill(group.segments, cursor, chunk, n * recSize);
            for (int r = 0; r < n; r++) {
                // Channel byte offsets count from the end of the record ID.
                int base = r * recSize + group.recIdSize;
                // Without a master, the record index is the time; a virtual master computes its
                // value from that index.
                time[start + r] = group.master == null ? start + r : group.master.value(chunk, base, start + r);
                for (int c = 0; c < channels.size(); c++) {
                    values[c][start + r] = channels.get(c).value(chunk, base, start + r);
                }
            }
        }
        for (int c = 0; c < channels.size(); c++) {
            // All signals of one group share the same time array.
            out.put(channels.get(c), new SignalData(group.name, channels.get(c).name, time, values[c]));
        }
    }

    /** Reads the next len bytes of the segments; cursor holds segment index and offset in it. */
    private void fill(List<long[]> segments, long[] cursor, byte[] dest, int len) throws IOException {
        int done = 0;
        while (done < len) {
            long[] segment = segments.get((int) cursor[0]);
            // Copies no further than the end of the current segment, then moves the cursor on. For
            // example, segments of 1000 and 5000 bytes, cursor {0, 900} and len 300 read 100 bytes
            // from the first segment and 200 from the second, leaving {1, 200}.
            int n = (int) Math.min(len - done, segment[1] - cursor[1]);
            ByteBuffer buf = ByteBuffer.wrap(dest, done, n);
            readFully(segment[0] + cursor[1], buf);
            done += n;
            cursor[1] += n;
            if (cursor[1] == segment[1]) {
                cursor[0]++;
                cursor[1] = 0;
            }
        }
    }

    /** Reads a block's header, links and (except for DT blocks) data; id null accepts any. */
    private Block block(long pos, String id) throws IOException {
        // A block is at least 24 bytes long, so the file holds at most size/24 blocks; the counter
        // covers every block this instance reads.
        if (++blocksRead > file.size() / 24) {
            throw new IOException("Link loop in MDF file");
        }
        ByteBuffer header = read(pos, 24);
        Block block = new Block();
        block.id = ascii(header, 0, 4);
        block.length = header.getLong(8);
        long linkCount = header.getLong(16);
        // The data follows the 24-byte header and the 8-byte links; a negative remainder means the
        // header is damaged.
        long dataLength = block.length - 24 - 8 * linkCount;
        // The link count is capped at 2^24, so the size of the link buffer fits in an int.
        if ((id != null && !id.equals(block.id)) || linkCount < 0 || linkCount > 1 << 24
            || dataLength < 0) {
            throw new IOException("Expected " + (id == null ? "a block" : id) + " at " + pos
                + " but found " + block.id);
        }
        ByteBuffer links = read(pos + 24, (int) (8 * linkCount));
        block.links = new long[(int) linkCount];
        for (int i = 0; i < linkCount; i++) {
            block.links[i] = links.getLong(8 * i);
        }
        if (!block.id.equals("##DT")) {
            // DT data is not loaded here because readValues reads it chunk by chunk; other block
            // data is capped at 16 MiB.
            block.data = read(pos + 24 + 8 * linkCount, (int) Math.min(dataLength, 1 << 24));
        }
        return block;
    }

    /** @return the text of a TX block, null for link 0 or another block kind */
    private String text(long pos) throws IOException {
        if (pos == 0) {
            return null;
        }
        Block tx = block(pos, null);
        // A link to anything other than a TX block counts as no text.
        if (!tx.id.equals("##TX")) {
            return null;
        }
        byte[] bytes = new byte[tx.data.limit()];
        tx.data.get(bytes);
        int end = 0;
        // The text ends at the first zero byte, or at the end of the data.
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    private ByteBuffer read(long pos, int len) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(len);
        readFully(pos, buf);
        // The flip sets the limit to the bytes read, so data.limit() is the data length; the
        // buffer is set to little-endian, the byte order of MDF4 blocks.
        buf.flip();
        return buf.order(ByteOrder.LITTLE_ENDIAN);
    }

    private void readFully(long pos, ByteBuffer buf) throws IOException {
        while (buf.hasRemaining()) {
            // FileChannel may read fewer bytes than asked for, hence the loop; -1 means the end of
            // the file.
            int n = file.read(buf, pos);
            if (n < 0) {
                throw new EOFException("MDF file ends before offset " + pos);
            }
            pos += n;
        }
    }

    private static String ascii(ByteBuffer buf, int from, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Absolute gets leave the buffer's position untouched.
            bytes[i] = buf.get(from + i);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** A block: id, length, links and data (data not read for DT blocks). */
    private static class Block {
        String id;
        long length;
        long[] links;
        ByteBuffer data;
    }

    /** A channel group of a sorted data group. */
    private static class Group {
        final String name;
        final List<Channel> channels = new ArrayList<>();
        /**
         * Null when the group has no master channel; record indexes then serve as time.
         */
        Channel master;
        long cycleCount;
        int recIdSize;
        long recordSize;
        /**
         * {file position, length} pairs of the DT data, in record order.
         */
        List<long[]> segments;

        Group(String name) {
            this.name = name;
        }

        Channel find(String channelName) {
            for (Channel channel : channels) {
                // The first matching channel wins if names repeat.
                if (channel != master && channel.isSignal() && channel.name.equals(channelName)) {
                    return channel;
                }
            }
            return null;
        }
    }

    /** A channel: its place in the record, data type and linear conversion. */
    private static class Channel {
        String name;
        int type;
        int dataType;
        int bitOffset;
        long byteOffset;
        int bitCount;
        /**
         * Identity conversion unless readConversion finds a linear one.
         */
        double offset = 0;
        double factor = 1;

        /** Fixed-length or virtual numeric channel (integers, 32/64-bit floats). */
        boolean isSignal() {
            // Channel types 0 (fixed length), 2 (master), 3 (virtual master) and 6 (virtual data).
            // Data types 0 to 3 are integers; 4 and 5 are floats, accepted only at 32 or 64 bits.
            boolean stored = type == 0 || type == 2 || type == 3 || type == 6;
            return stored && (dataType < 4 || (dataType <= 5 && (bitCount == 32 || bitCount == 64)));
        }

        /** @return the converted value of this channel in the record starting at base */
        double value(byte[] rec, int base, int index) {
            // Virtual channels store no bytes; their raw value is the record index.
            if (type == 3 || type == 6) {
                return offset + factor * index;
            }
            // The number of bytes the bits span; for example, bit offset 3 with 12 bits needs 2
            // bytes.
            int bytes = Math.min(8, (bitOffset + bitCount + 7) / 8);
            int start = base + (int) byteOffset;
            // Even data types are little-endian and odd ones big-endian; for big-endian the bytes
            // are taken in reverse so that raw always ends up least significant byte first.
            boolean littleEndian = dataType % 2 == 0;
            long raw = 0;
            for (int i = 0; i < bytes; i++) {
                long b = rec[start + (littleEndian ? i : bytes - 1 - i)] & 0xFF;
                raw |= b << (8 * i);
            }
            raw >>>= bitOffset;
            double value;
            if (dataType >= 4) {
                value = bitCount == 32 ? Float.intBitsToFloat((int) raw) : Double.longBitsToDouble(raw);
            } else if (bitCount >= 64) {
                // An unsigned 64-bit value with the top bit set would read as a negative long, so
                // it is rebuilt as twice the value shifted right by one plus the low bit.
                value = dataType >= 2 ? raw : (raw >>> 1) * 2.0 + (raw & 1);
            } else {
                // Keeps bitCount bits. For signed types, shifting left and then arithmetically
                // right extends the sign, so a 12-bit 0xFFF becomes -1.
                raw &= (1L << bitCount) - 1;
                if (dataType >= 2) {
                    raw = (raw << (64 - bitCount)) >> (64 - bitCount);
                }
                value = raw;
            }
            return offset + factor * value;
        }
    }
}
