package com.zalmeren.voxelmap.persistent.columns;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Entropy codec for a region of 16x16 column chunks: one adaptive binary range coder per band of
 * block rows, so the four bands code fully in parallel. Each run is first offered as a copy of the
 * up or left neighbour's run; otherwise its palette id is coded against a neighbour-vote candidate
 * list (falling back to a binary tree keyed on the previous id) and its bottom against the
 * neighbours' boundaries (falling back to a gamma-coded length). Light is predicted from a
 * neighbour run starting at the same top, or from a column-local rule, and coded as flags or
 * nibble trees. The band streams sit behind a length table so decode parallelizes the same way.
 */
final class ColumnCodec {
    // Neighbour ranks and their candidate-vote weights (up, left, up-left, up-right).
    private static final int UP = 0;
    private static final int LEFT = 1;
    /**
     * Indexed in the same order as neighbours: up, left, up-left, up-right.
     */
    private static final int[] WEIGHTS = {2, 2, 1, 1};

    private static final int MAX_ID_CANDIDATES = 16;
    private static final int LOOKAHEAD = 8;
    private static final int TREE_CONTEXTS = 16;
    private static final int BANDS = 4;

    private final RangeCoder coder;
    private final int paletteSize;
    private final int idBits;

    private final short[] copyProbabilities = RangeCoder.probabilities(4 * 256);
    private final short[] idProbabilities = RangeCoder.probabilities(64);
    private final short[] treeProbabilities;
    /**
     * 10 * 256 = 2560 exactly covers the largest index, 2559: distance 4, both context bits set,
     * floor 3, 7 votes, matched, and the overshoot slot.
     */
    private final short[] bottomProbabilities = RangeCoder.probabilities(10 * 256);
    private final short[] lengthProbabilities = RangeCoder.probabilities(256);
    private final short[] lightProbabilities = RangeCoder.probabilities(4 * 16);
    private final short[] lightTreeProbabilities = RangeCoder.probabilities(2048);
    // Palette ids whose runs were seen to pass the light above them on unchanged; runs below them
    // predict light the same way as runs below air.
    private final boolean[] transparent;

    // Two rows of columns, the one being filled and the one above, shifted by one so the x-1 and
    // x+1 neighbours index directly; the border entries are read and never written.
    private final Column[][] rows = new Column[2][258];
    // Per-column scratch, reused across runs; neighbour pointers only ever walk downward.
    private final Column[] neighbours = new Column[4];
    private final int[] pointers = new int[4];
    private final int[] merge = new int[4];
    private final int[] candidateIds = new int[MAX_ID_CANDIDATES];
    private final int[] candidateVotes = new int[MAX_ID_CANDIDATES];

    private ColumnCodec(RangeCoder coder, int paletteSize) {
        this.coder = coder;
        this.paletteSize = paletteSize;
        // Bits needed for paletteSize - 1. For example, 300 entries need 9 bits, and a one-entry
        // palette needs 0.
        this.idBits = 32 - Integer.numberOfLeadingZeros(Math.max(paletteSize - 1, 0));
        // Tree contexts are keyed on min(parentId + 1, 15), so the column top (parentId -1) gets
        // context 0.
        this.treeProbabilities = RangeCoder.probabilities(TREE_CONTEXTS << this.idBits);
        this.transparent = new boolean[paletteSize];
        for (Column[] row : this.rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = new Column();
            }
        }
    }

    /**
     * Encodes the chunks (palette ids already assigned) into the banded format: a table of band
     * stream lengths, then the streams, bands coded in parallel.
     */
    static byte[] encode(ColumnChunk[] chunks, int paletteSize) {
        int[] minY = new int[ColumnChunk.COLUMNS];
        int[] height = new int[ColumnChunk.COLUMNS];
        for (int i = 0; i < ColumnChunk.COLUMNS; i++) {
            if (chunks[i] != null) {
                minY[i] = chunks[i].minY();
                height[i] = chunks[i].maxY() - chunks[i].minY() + 1;
            }
        }
        byte[][] streams = new byte[BANDS][];
        // Each band gets its own codec and probability tables, and its first block row sees an
        // empty up row. That independence is what lets bands code in parallel.
        IntStream.range(0, BANDS).parallel().forEach(band -> {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(256 * 256);
            RangeCoder enc = RangeCoder.encoder(buffer);
            // The encoder passes the source chunks and no output array; decode passes the reverse.
            // process and code branch on which one is null.
            new ColumnCodec(enc, paletteSize).process(minY, height, chunks, null, band);
            enc.finish();
            streams[band] = buffer.toByteArray();
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream(256 * 256);
        for (byte[] stream : streams) {
            // Band lengths are varints in band order. decode sums them back into stream offsets.
            VarInt.write(out, stream.length);
        }
        for (byte[] stream : streams) {
            out.writeBytes(stream);
        }
        return out.toByteArray();
    }

    /**
     * minY and height are not in the encoded bytes, so the caller must supply the same values that
     * encode read from the chunks.
     */
    static ColumnChunk[] decode(byte[] data, int pos, int paletteSize, int[] minY, int[] height) {
        VarInt.Reader reader = new VarInt.Reader(data, pos);
        int[] offsets = new int[BANDS];
        int cursor = 0;
        for (int band = 0; band < BANDS; band++) {
            offsets[band] = cursor;
            cursor += reader.read();
        }
        ColumnChunk[] chunks = new ColumnChunk[ColumnChunk.COLUMNS];
        IntStream.range(0, BANDS).parallel().forEach(band -> {
            // Band streams start right after the length table, which the reader has just consumed.
            RangeCoder dec = RangeCoder.decoder(data, reader.pos() + offsets[band]);
            new ColumnCodec(dec, paletteSize).process(minY, height, null, chunks, band);
        });
        return chunks;
    }

    // =========================================================================================
    // Codec core: one row-major, west-to-east sweep per band. The column above and the column to
    // the left are read from the two-row scratch; runs are coded against them.
    // =========================================================================================

    private void process(int[] minYs, int[] heights, ColumnChunk[] chunks, ColumnChunk[] out, int band) {
        Column input = new Column();
        byte[][] buffers = new byte[16][];
        int[] buffered = new int[16];
        int[][] offsets = new int[16][];
        int rowsPerBand = 256 / BANDS;
        // 64 block rows per band, which is four chunk rows, so a chunk never spans two bands.
        for (int cz = band * rowsPerBand; cz < (band + 1) * rowsPerBand; cz++) {
            Column[] cur = this.rows[cz & 1];
            Column[] up = this.rows[(cz + 1) & 1];
            for (int cx = 0; cx < 256; cx++) {
                // Chunk index within the 16x16 region, z-major like the column table.
                int column = (cz >> 4) * 16 + (cx >> 4);
                Column current = cur[cx + 1];
                // Reset before the skip, so a missing chunk's columns look empty (runIndex -1) to
                // later neighbours.
                current.count = 0;
                // A zero height marks a missing chunk on both sides. Encode treats null chunks
                // this way, and decode leaves out[column] null.
                if (heights[column] <= 0) {
                    continue;
                }
                if (chunks != null) {
                    input.load(chunks[column].runs(cx & 15, cz & 15));
                }
                this.neighbours[UP] = up[cx + 1];
                this.neighbours[LEFT] = cur[cx];
                this.neighbours[2] = up[cx];
                this.neighbours[3] = up[cx + 2];
                code(chunks != null ? input : null, current, minYs[column], minYs[column] + heights[column] - 1);
                // Indexed after coding, so the next column and the next row can look up runs by y.
                current.index(minYs[column], heights[column]);
                if (out != null) {
                    // Decoded columns are collected per chunk in column-index order; a chunk is
                    // assembled once its last column (index 255) has been written.
                    int cx0 = cx >> 4;
                    int idx = (cz & 15) * 16 + (cx & 15);
                    if (idx == 0) {
                        buffers[cx0] = new byte[16 * 1024];
                        buffered[cx0] = 0;
                        offsets[cx0] = new int[256];
                    }
                    offsets[cx0][idx] = buffered[cx0];
                    // Worst case: 5 bytes for the count varint, plus per run 5 for the id, 5 for
                    // the length and 1 for light.
                    int need = buffered[cx0] + 5 + current.count * 11;
                    if (buffers[cx0].length < need) {
                        buffers[cx0] = Arrays.copyOf(buffers[cx0], Math.max(buffers[cx0].length * 2, need));
                    }
                    buffered[cx0] = current.write(buffers[cx0], buffered[cx0]);
                    // idx 255 is the chunk's last column. Buffers are kept per chunk x because a
                    // chunk row interleaves 16 chunks.
                    if (idx == 255) {
                        out[column] = ColumnEncoder.assemble(minYs[column], heights[column], buffers[cx0], buffered[cx0], offsets[cx0]);
                        buffers[cx0] = null;
                    }
                }
            }
        }
    }

    private void code(Column source, Column dest, int minY, int maxY) {
        final Column[] neighbours = this.neighbours;
        final Column startUp = neighbours[UP];
        final Column startLeft = neighbours[LEFT];
        final int[] ptrs = this.pointers;
        // -1 marks the column top; no run above yet.
        int parentId = -1;
        int parentLight = 0;
        int parentCopy = 0;
        boolean parentHit = true;
        boolean parentAir = false;

        int top = maxY;
        int i = 0;
        // Runs must tile [minY, maxY] exactly. The loop ends when a bottom reaches minY.
        while (top >= minY) {
            // When decoding, id, bottom and light are placeholders. Every context must come only
            // from already-coded state, so both sides take identical branches.
            int id = source == null ? -1 : source.ids[i];
            int bottom = source == null ? Integer.MIN_VALUE : source.bottoms[i];
            int light = source == null ? -1 : source.lights[i];

            for (int n = 0; n < 4; n++) {
                // Index of each neighbour's run covering this top, or -1 when the neighbour has no
                // run there.
                ptrs[n] = neighbours[n].runIndex(top);
            }
            int u = ptrs[UP];
            int l = ptrs[LEFT];
            boolean hasU = u >= 0;
            boolean hasL = l >= 0;
            int uId = hasU ? startUp.ids[u] : -1;
            int uBottom = hasU ? startUp.bottoms[u] : Integer.MIN_VALUE;
            int lId = hasL ? startLeft.ids[l] : -1;
            int lBottom = hasL ? startLeft.bottoms[l] : Integer.MIN_VALUE;
            boolean boundsAgree = hasU && hasL && uId == lId && uBottom == lBottom;
            // A neighbour run is offered for copying only if its id differs from the run above and
            // its bottom lies inside this chunk; left is not offered when it duplicates an offered up run.
            boolean upPred = hasU && uId != parentId && uBottom >= minY;
            boolean leftPred = hasL && lId != parentId && lBottom >= minY && !(upPred && boundsAgree);

            int copy = 0; // 0 explicit, 1 = copy up, 2 = copy left
            boolean hit;
            int copyContext = 0;

            int support = 0;
            int upDistance = 0;
            if (hasU) {
                // Count the other neighbours that also have a boundary at the up run's bottom.
                for (int n = 1; n < 4; n++) {
                    if (neighbours[n].hasBoundary(uBottom)) support++;
                }
                // Bit length of the distance to the up run's bottom, capped at 3.
                upDistance = Math.min(32 - Integer.numberOfLeadingZeros(top - uBottom), 3);
            }
            // Largest value is (11 * 16 + 15) * 2 = 382; + 1 for the left flag stays well within 4
            // * 256.
            copyContext = (((parentCopy * 2 + (boundsAgree ? 1 : 0)) * 2 + (uId == 0 ? 1 : 0)) * 16
                    + support * 4 + upDistance) * 2;

            if (upPred) {
                int agreeContext = copyContext;
                boolean agree = id == uId && bottom == uBottom;
                if (this.coder.bit(copyProbabilities, agreeContext, agree ? 1 : 0) == 1) {
                    copy = 1;
                } else if (leftPred) {
                    agreeContext += 1;
                    agree = id == lId && bottom == lBottom;
                    if (this.coder.bit(copyProbabilities, agreeContext, agree ? 1 : 0) == 1) {
                        copy = 2;
                    }
                }
            } else if (leftPred) {
                int agreeContext = copyContext + 1;
                boolean agree = id == lId && bottom == lBottom;
                if (this.coder.bit(copyProbabilities, agreeContext, agree ? 1 : 0) == 1) {
                    copy = 2;
                }
            }
            if (copy == 1) {
                id = uId;
                bottom = uBottom;
            } else if (copy == 2) {
                id = lId;
                bottom = lBottom;
            }
            hit = copy != 0;
            if (!hit) {
                int count = idCandidates(top, parentId);
                for (int c = 0; c < count; c++) {
                    // Rank is capped at 3 and votes at 6. The last bit records whether the run
                    // above was predicted.
                    int idContext = (Math.min(c, 3) * 8 + Math.min(this.candidateVotes[c], 6)) * 2 + (parentHit ? 1 : 0);
                    if (this.coder.bit(this.idProbabilities, idContext, id == this.candidateIds[c] ? 1 : 0) == 1) {
                        id = this.candidateIds[c];
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    id = this.coder.tree(this.treeProbabilities, Math.min(parentId + 1, 15) << this.idBits, this.idBits, id);
                    // Reachable only when decoding, since idBits can represent ids past the
                    // palette end.
                    if (id >= this.paletteSize) {
                        throw new IllegalArgumentException("Palette index out of range");
                    }
                }
                // Passes whether the id came from a neighbour candidate, not the parent's flag.
                bottom = codeBottom(top, minY, id, hit, bottom);
            }
            // Light of the up or left neighbour run that starts at this run's top, if any.
            int predictedLight = -1;
            if (hasU && startUp.tops[u] == top) {
                predictedLight = startUp.lights[u];
            } else if (hasL && startLeft.tops[l] == top) {
                predictedLight = startLeft.lights[l];
            }
            // Column-local rule: full light at the column top, unchanged below air or transparent
            // runs, 0 below other runs.
            int ladder = parentId < 0 ? 0xF0 : parentAir ? parentLight : 0x00;
            int target = predictedLight >= 0 ? predictedLight : ladder;
            int lightContext = ((id == 0 ? 1 : 0) | (parentId < 0 ? 4 : parentAir ? 6 : 0) | (predictedLight < 0 ? 0 : predictedLight == ladder ? 8 : 16)) * 2;
            if (this.coder.bit(this.lightProbabilities, lightContext, light == target ? 1 : 0) == 1) {
                light = target;
            } else {
                // The second flag is only spent when ladder differs from the target; otherwise it
                // would repeat the first flag.
                if (predictedLight >= 0 && predictedLight != ladder && this.coder.bit(this.lightProbabilities, lightContext + 1, light == ladder ? 1 : 0) == 1) {
                    light = ladder;
                } else {
                    // Nibble trees: the block nibble's context also records whether the sky nibble matched.
                    int sky = this.coder.tree(this.lightTreeProbabilities, (target >> 4) * 32, 4, light >> 4);
                    int block = this.coder.tree(this.lightTreeProbabilities, 1024 + (target & 15) * 32 + (sky == target >> 4 ? 16 : 0), 4, light & 15);
                    light = sky << 4 | block;
                }
            }
            // Both sides learn transparency from coded light, so their tables stay in step. A zero
            // parent light tells nothing and is ignored.
            if (parentId >= 0 && parentLight != 0) {
                if (light == parentLight) this.transparent[parentId] = true;
                else if (light == 0) this.transparent[parentId] = false;
            }

            dest.add(id, top, bottom, light);
            parentAir = id == 0 || this.transparent[id];
            parentLight = light;
            parentCopy = copy;
            parentHit = hit;
            parentId = id;
            // Runs tile the column, so the next run's top is directly below this bottom.
            top = bottom - 1;
            i++;
        }
    }

    /**
     * Bottom boundary of the run whose top is known: the neighbours' boundaries below the top are
     * offered from highest to lowest, each with a match flag and an overshoot flag; past them, the
     * run length is gamma-coded.
     */
    private int codeBottom(int top, int minY, int id, boolean parentHit, int vertical) {
        final Column[] neighbours = this.neighbours;
        final int[] merge = this.merge;
        // Private cursors start at each neighbour's run covering top and only move downward.
        System.arraycopy(this.pointers, 0, merge, 0, 4);
        int bottomContext = (parentHit ? 1 : 0) | (id == 0 ? 2 : 0);

        // Each pass offers the highest remaining neighbour boundary. Neighbours sharing it are
        // merged into one offer with summed weights.
        for (int floor = 0; ; floor++) {
            int highest = Integer.MIN_VALUE;
            for (int n = 0; n < 4; n++) {
                if (merge[n] >= 0 && merge[n] < neighbours[n].count) {
                    highest = Math.max(highest, neighbours[n].bottoms[merge[n]]);
                }
            }
            // No remaining boundary lies inside the chunk, so fall through to the gamma length.
            if (highest < minY) {
                break;
            }
            int votes = 0;
            boolean matched = false;
            for (int n = 0; n < 4; n++) {
                Column column = neighbours[n];
                int j = merge[n];
                if (j >= 0 && j < column.count && column.bottoms[j] == highest) {
                    votes += WEIGHTS[n];
                    matched |= column.ids[j] == id;
                    merge[n]++;
                }
            }
            int distance = Math.min(32 - Integer.numberOfLeadingZeros(top - highest), 4);
            int context = (((distance * 4 + bottomContext) * 4 + Math.min(floor, 3)) * 8 + Math.min(votes, 7)) * 2 + (matched ? 1 : 0);
            if (this.coder.bit(this.bottomProbabilities, context * 2, vertical == highest ? 1 : 0) == 1) {
                return highest;
            }
            // The true bottom lies above this boundary, so no lower boundary can match.
            if (this.coder.bit(this.bottomProbabilities, context * 2 + 1, vertical > highest ? 1 : 0) == 1) {
                break;
            }
        }
        int context = (id == 0 ? 64 : 0) + (parentHit ? 128 : 0);
        // The length is top - bottom + 1, always at least 1. For example, top 63 with bottom 60
        // codes 4.
        int bottom = top - this.coder.gamma(this.lengthProbabilities, context, top - vertical + 1) + 1;
        // Reachable only when decoding, for a length that would leave the chunk.
        if (bottom < minY) {
            throw new IllegalArgumentException("Column run below chunk");
        }
        return bottom;
    }

    /** Weighted multiset of neighbour ids (plus a short lookahead tail), excluding the parent's id. */
    private int idCandidates(int top, int parentId) {
        int count = 0;
        for (int n = 0; n < 4; n++) {
            Column column = this.neighbours[n];
            int j = this.pointers[n];
            // The run covering this top, at full rank weight.
            if (j >= 0 && column.ids[j] != parentId) {
                count = addCandidate(count, column.ids[j], WEIGHTS[n]);
            }
        }
        // Tail: up and left runs starting within LOOKAHEAD blocks below, with no votes.
        for (int n = 0; n < 2; n++) {
            Column column = this.neighbours[n];
            if (this.pointers[n] >= 0) {
                // Only runs starting at most LOOKAHEAD blocks below top, e.g. top 70 admits tops
                // down to 62.
                for (int j = this.pointers[n] + 1; j < column.count && column.tops[j] >= top - LOOKAHEAD; j++) {
                    if (column.ids[j] != parentId) count = addCandidate(count, column.ids[j], 0);
                }
            }
        }
        // Rank by weight for the adaptive rank index (a handful of entries; backward swap sort).
        for (int i = 1; i < count; i++) {
            // Stable sort in descending vote order. Ties keep insertion order (up, left, up-left,
            // up-right, then tail), and zero-vote tail entries stay last.
            for (int j = i; j > 0 && this.candidateVotes[j] > this.candidateVotes[j - 1]; j--) {
                int vote = this.candidateVotes[j];
                this.candidateVotes[j] = this.candidateVotes[j - 1];
                this.candidateVotes[j - 1] = vote;
                int candidate = this.candidateIds[j];
                this.candidateIds[j] = this.candidateIds[j - 1];
                this.candidateIds[j - 1] = candidate;
            }
        }
        return count;
    }

    private int addCandidate(int count, int id, int weight) {
        for (int c = 0; c < count; c++) {
            if (this.candidateIds[c] == id) {
                this.candidateVotes[c] += weight;
                return count;
            }
        }
        // Ids past the sixteenth distinct one are dropped and must go through the tree.
        if (count == MAX_ID_CANDIDATES) return count;
        this.candidateIds[count] = id;
        this.candidateVotes[count] = weight;
        return count + 1;
    }

    // =========================================================================================
    // Scratch column: the runs of one chunk-column plus a one-entry-per-block index that
    // answers run containment and boundary presence in O(1).
    // =========================================================================================

    private static final class Column {
        private int count;
        private int minY;
        private int height;
        // Block y - minY -> run index; grown to the chunk's height and reused across columns.
        private short[] runAt = new short[0];
        private int[] ids = new int[32];
        private int[] tops = new int[32];
        private int[] bottoms = new int[32];
        private int[] lights = new int[32];

        void load(List<ColumnRun> runs) {
            this.count = 0;
            for (ColumnRun run : runs) {
                add(run.paletteIndex(), run.topY(), run.bottomY(), run.light());
            }
        }

        void add(int id, int top, int bottom, int light) {
            if (this.count == this.ids.length) {
                int grown = this.count * 2;
                this.ids = Arrays.copyOf(this.ids, grown);
                this.tops = Arrays.copyOf(this.tops, grown);
                this.bottoms = Arrays.copyOf(this.bottoms, grown);
                this.lights = Arrays.copyOf(this.lights, grown);
            }
            this.ids[this.count] = id;
            this.tops[this.count] = top;
            this.bottoms[this.count] = bottom;
            this.lights[this.count] = light;
            this.count++;
        }

        void index(int minY, int height) {
            this.minY = minY;
            this.height = height;
            if (this.runAt.length < height) {
                this.runAt = new short[height];
            }
            for (int i = 0; i < this.count; i++) {
                // Fills bottom through top inclusive. Run indices are stored as shorts.
                Arrays.fill(this.runAt, this.bottoms[i] - minY, this.tops[i] - minY + 1, (short) i);
            }
        }

        int runIndex(int y) {
            int relative = y - this.minY;
            // An empty column, including the never-written border entries, answers -1 for every y.
            return this.count != 0 && relative >= 0 && relative < this.height ? this.runAt[relative] : -1;
        }

        boolean hasBoundary(int y) {
            int run = runIndex(y);
            return run >= 0 && this.bottoms[run] == y;
        }

        /**
         * Writes this column's runs in the column chunk's format: count varint, then per run
         * (id varint, length varint, light byte). The destination must already be large enough;
         * returns the end position.
         */
        int write(byte[] dst, int pos) {
            pos = VarInt.write(dst, pos, this.count);
            for (int c = 0; c < this.count; c++) {
                pos = VarInt.write(dst, pos, this.ids[c]);
                pos = VarInt.write(dst, pos, this.tops[c] - this.bottoms[c] + 1);
                dst[pos++] = (byte) this.lights[c];
            }
            return pos;
        }
    }
}
