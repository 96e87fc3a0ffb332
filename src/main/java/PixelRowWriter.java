/*
 * Turns rows of blue, green, red bytes into a baseline JPEG on the given stream. The constructor
 * derives the scaled quantisation steps and the canonical Huffman codes, then writes every header
 * up to the start of scan, so bytes reach the stream before any row. writeRow converts each row to
 * level-shifted YCbCr in an 8-row band, and each completed band is cut into 8x8 blocks that are
 * transformed, quantised and Huffman coded. Calls must run constructor, at most height writeRow
 * calls, then finish. The bit buffer and the DC predictors carry state from block to block.
 */
import java.io.IOException;
import java.io.OutputStream;

/**
 * Baseline JPEG encoder fed one row at a time. Each row is width*3 bytes in blue, green, red order,
 * from the top. Only one band of 8 rows is held; each full band is encoded and written at once,
 * and finish() pads a missing end with the last row and closes the file. YCbCr without
 * subsampling, quality about 85, the standard Huffman tables of the JPEG specification.
 */
final class PixelRowWriter
{
    /**
     * Luminance steps in row-major order; encodeBlock divides by them at v * 8 + u, and
     * writeHeaders reorders them through ZIGZAG.
     */
    private static final int[] LUMA_QUANT = {
        16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
    /**
     * Steps for both Cb and Cr, which share quant[1] and quantisation table 1.
     */
    private static final int[] CHROMA_QUANT = {
        17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
    /**
     * Number of codes of each length 1 to 16, the layout that buildCodes and writeTable read; each
     * array's counts add up to the length of its values array (12, 12, 162, 162).
     */
    private static final int[] DC_LUMA_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_CHROMA_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    /**
     * DC symbols are the bit sizes 0 to 11 of a DC difference; both DC tables use this list.
     */
    private static final int[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] AC_LUMA_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    /**
     * AC symbols hold a zero run in the high nibble and a bit size in the low nibble, listed in
     * order of code length; encodeBlock also uses 0x00 (end of block) and 0xF0 (sixteen zeros).
     */
    private static final int[] AC_LUMA_VALUES = {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa};
    private static final int[] AC_CHROMA_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    private static final int[] AC_CHROMA_VALUES = {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa};
    private static final int QUALITY_SCALE = 30;   // quality 85: 200 - 2 * 85 percent

    /**
     * ZIGZAG maps a zigzag position to a row-major index; COS[x * 8 + u] holds the weight of
     * sample x in frequency u.
     */
    private static final int[] ZIGZAG = new int[64];
    private static final double[] COS = new double[64];

    static
    {
        // zigzag position -> row-major index, walking the anti-diagonals back and forth
        int n = 0;
        // s is row + col, one anti-diagonal per value, 15 in an 8x8 block; even diagonals run from
        // the bottom row upward, odd ones downward, giving 0, 1, 8, 16, 9, 2, ...
        for (int s = 0; s < 15; s++)
        {
            for (int i = 0; i <= s; i++)
            {
                int row = (s & 1) == 0 ? s - i : i;
                int col = s - row;
                // Diagonals past s = 7 reach outside the block, so their out-of-range cells are
                // skipped.
                if (row < 8 && col < 8)
                {
                    ZIGZAG[n++] = row * 8 + col;
                }
            }
        }
        for (int x = 0; x < 8; x++)
        {
            for (int u = 0; u < 8; u++)
            {
                // The factor sqrt(1/8) for u = 0 and 1/2 otherwise makes two passes multiply to
                // the JPEG forward DCT's 1/4 C(u) C(v) with C(0) = 1/sqrt(2).
                COS[x * 8 + u] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    private final OutputStream out;
    private final int width;
    private final int height;
    /**
     * Width rounded up to a multiple of 8, e.g. 37 gives 40, so every band splits into whole
     * blocks.
     */
    private final int paddedWidth;
    private final int[][] quant = new int[2][64];
    // code and length per symbol: [table][symbol], tables DC luma, AC luma, DC chroma, AC chroma
    private final int[][] codes = new int[4][256];
    private final int[][] lengths = new int[4][256];
    // the band of 8 rows in Y, Cb and Cr, level-shifted
    private final float[][] band;
    /**
     * Rows filled in the current band, 0 to 7 between calls.
     */
    private int bandRows;
    private int rows;
    private byte[] lastRow;
    /**
     * JPEG codes each DC value as the difference from the previous block of the same component;
     * all three start at 0.
     */
    private final int[] previousDc = new int[3];
    /**
     * Bits not yet forming a whole byte; bitCount stays 0 to 7 between calls.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * Scratch space reused for every block.
     */
    private final double[] temp = new double[64];
    private final int[] block = new int[64];

    public PixelRowWriter(OutputStream stream, int width, int height) throws Exception
    {
        // SOF stores height and width in 16 bits, hence the upper limit of 65535.
        if (width < 1 || height < 1 || width > 65535 || height > 65535)
        {
            throw new Exception("size " + width + "x" + height);
        }
        this.out = stream;
        this.width = width;
        this.height = height;
        // Adding 7 and clearing the low three bits rounds up: (37 + 7) & ~7 is 40.
        paddedWidth = (width + 7) & ~7;
        band = new float[3][paddedWidth * 8];
        for (int i = 0; i < 64; i++)
        {
            // Baseline tables hold one byte per step and encodeBlock divides by each step, so
            // steps are kept within 1 to 255. For example 16 becomes (16 * 30 + 50) / 100 = 5, and
            // 99 becomes 30.
            quant[0][i] = Math.max(1, Math.min(255, (LUMA_QUANT[i] * QUALITY_SCALE + 50) / 100));
            quant[1][i] = Math.max(1, Math.min(255, (CHROMA_QUANT[i] * QUALITY_SCALE + 50) / 100));
        }
        // Table numbers 0 to 3 match the order encodeBlock expects: dcTable is 0 or 2, and its AC
        // table is dcTable + 1.
        buildCodes(0, DC_LUMA_BITS, DC_VALUES);
        buildCodes(1, AC_LUMA_BITS, AC_LUMA_VALUES);
        buildCodes(2, DC_CHROMA_BITS, DC_VALUES);
        buildCodes(3, AC_CHROMA_BITS, AC_CHROMA_VALUES);
        writeHeaders();
    }

    /**
     * Takes the next row, width * 3 bytes in blue, green, red order.
     */
    public void writeRow(byte[] row) throws Exception
    {
        if (rows >= height)
        {
            throw new Exception("row " + rows + " past the height");
        }
        int base = bandRows * paddedWidth;
        for (int x = 0; x < paddedWidth; x++)
        {
            // Columns past the width repeat the last pixel (x 37 to 39 when width is 37), so
            // padded blocks have no hard edge; row must hold at least width * 3 bytes.
            int i = Math.min(x, width - 1) * 3;
            int b = row[i] & 0xFF;
            int g = row[i + 1] & 0xFF;
            int r = row[i + 2] & 0xFF;
            // Y takes the level shift of -128 directly; Cb and Cr are already centred on 0, so
            // their +128 offset and the level shift cancel.
            band[0][base + x] = 0.299f * r + 0.587f * g + 0.114f * b - 128;
            band[1][base + x] = -0.168736f * r - 0.331264f * g + 0.5f * b;
            band[2][base + x] = 0.5f * r - 0.418688f * g - 0.081312f * b;
        }
        lastRow = row;
        rows++;
        bandRows++;
        if (bandRows == 8 || rows == height)
        {
            // a short last band repeats its last row
            for (; bandRows < 8; bandRows++)
            {
                for (int c = 0; c < 3; c++)
                {
                    // Copies the previous row down one row at a time; with height 21 the third
                    // band holds rows 16 to 20, and its slots 5 to 7 repeat row 20.
                    System.arraycopy(band[c], (bandRows - 1) * paddedWidth, band[c], bandRows * paddedWidth, paddedWidth);
                }
            }
            encodeBand();
            bandRows = 0;
        }
    }

    /**
     * Completes the picture: rows that never came repeat the last row (black if none came), then
     * the end of image marker is written and the stream flushed.
     */
    public void finish() throws Exception
    {
        // Zero bytes give Y = -128 with Cb and Cr at 0, which is black.
        if (lastRow == null)
        {
            lastRow = new byte[width * 3];
        }
        // writeRow encodes the padded last band itself once rows reaches height.
        while (rows < height)
        {
            writeRow(lastRow);
        }
        // The marker must start on a byte boundary, so the partial byte is padded out first.
        flushBits();
        out.write(0xFF);
        out.write(0xD9);
        out.flush();
    }

    private void encodeBand() throws IOException
    {
        // Without subsampling each MCU is one Y, one Cb and one Cr block, written column by column
        // across the band; this matches the 0x11 factors in SOF.
        for (int x = 0; x < paddedWidth; x += 8)
        {
            for (int c = 0; c < 3; c++)
            {
                encodeBlock(band[c], x, c);
            }
        }
    }

    private void encodeBlock(float[] data, int x0, int component) throws IOException
    {
        // two passes of the 8-point DCT: rows into temp, then columns
        for (int y = 0; y < 8; y++)
        {
            // Row y of this block begins at its 8-pixel column x0 within the band.
            int base = y * paddedWidth + x0;
            for (int u = 0; u < 8; u++)
            {
                double sum = 0;
                for (int x = 0; x < 8; x++)
                {
                    sum += data[base + x] * COS[x * 8 + u];
                }
                temp[y * 8 + u] = sum;
            }
        }
        // Component 0 is Y and uses the luminance steps; Cb and Cr use the chroma steps.
        int[] q = quant[component == 0 ? 0 : 1];
        for (int u = 0; u < 8; u++)
        {
            for (int v = 0; v < 8; v++)
            {
                double sum = 0;
                for (int y = 0; y < 8; y++)
                {
                    sum += temp[y * 8 + u] * COS[y * 8 + v];
                }
                // v is the vertical frequency, so i is row-major like the step tables. floor(x +
                // 0.5) rounds halves upward, so -2.5 becomes -2.
                int i = v * 8 + u;
                block[i] = (int) Math.floor(sum / q[i] + 0.5);
            }
        }
        int dcTable = component == 0 ? 0 : 2;
        // For example a previous DC of 10 and a new DC of 7 give a difference of -3, size 2,
        // written as bits 00.
        int diff = block[0] - previousDc[component];
        previousDc[component] = block[0];
        int size = bitSize(diff);
        writeCode(dcTable, size);
        writeValue(diff, size);
        int run = 0;
        for (int k = 1; k < 64; k++)
        {
            int value = block[ZIGZAG[k]];
            if (value == 0)
            {
                run++;
                continue;
            }
            // Runs of more than 15 zeros before a nonzero value need one 0xF0 per 16 zeros; a run
            // of 20 writes one 0xF0, then the symbol with run 4.
            for (; run > 15; run -= 16)
            {
                writeCode(dcTable + 1, 0xF0);
            }
            size = bitSize(value);
            writeCode(dcTable + 1, run << 4 | size);
            writeValue(value, size);
            run = 0;
        }
        // Zeros that run to the end are closed with end of block (0x00) rather than 0xF0 symbols.
        // When coefficient 63 is nonzero, no end of block is written.
        if (run > 0)
        {
            writeCode(dcTable + 1, 0x00);
        }
    }

    /**
     * Counts the bits of the magnitude: 0 gives 0, 5 gives 3, -3 gives 2. A DC difference of 0
     * therefore writes a size-0 symbol and no value bits.
     */
    private static int bitSize(int value)
    {
        int size = 0;
        for (int a = value < 0 ? -value : value; a > 0; a >>= 1)
        {
            size++;
        }
        return size;
    }

    private void writeCode(int table, int symbol) throws IOException
    {
        writeBits(codes[table][symbol], lengths[table][symbol]);
    }

    /**
     * For example -5 in 3 bits becomes -6, whose low three bits are 010; writeBits keeps only the
     * low count bits.
     */
    private void writeValue(int value, int size) throws IOException
    {
        // negative values are written as value - 1 in size bits (one's complement)
        writeBits(value < 0 ? value - 1 : value, size);
    }

    private void writeBits(int bits, int count) throws IOException
    {
        // Bits are written most significant first; bits >> i & 1 picks bit i.
        for (int i = count - 1; i >= 0; i--)
        {
            bitBuffer = bitBuffer << 1 | (bits >> i & 1);
            if (++bitCount == 8)
            {
                out.write(bitBuffer);
                // A 0xFF byte in entropy-coded data is followed by a 0 byte so that decoders do
                // not read it as a marker.
                if (bitBuffer == 0xFF)
                {
                    out.write(0);    // byte stuffing
                }
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }

    private void flushBits() throws IOException
    {
        // the last byte is filled with one bits
        while (bitCount != 0)
        {
            // Pad bits also go through writeBits, so a padded 0xFF byte gets its stuffed 0 too.
            writeBits(1, 1);
        }
    }

    private void buildCodes(int table, int[] bits, int[] values)
    {
        // canonical Huffman codes: each length's codes follow the shorter ones
        int code = 0;
        int k = 0;
        // For the DC luma table, length 2 gives value 0 the code 00, and length 3 gives values 1
        // to 5 the codes 010 to 110.
        for (int length = 1; length <= 16; length++)
        {
            for (int i = 0; i < bits[length - 1]; i++)
            {
                // Codes are indexed by symbol. Symbols not in the table keep length 0, so
                // writeCode would write no bits for them.
                codes[table][values[k]] = code++;
                lengths[table][values[k++]] = length;
            }
            code <<= 1;
        }
    }

    /**
     * Writes SOI, APP0, DQT, SOF0, DHT and SOS in that order.
     */
    private void writeHeaders() throws IOException
    {
        writeMarker(0xD8);
        // JFIF APP0
        writeMarker(0xE0);
        // The length 16 counts its own two bytes and the fourteen bytes that follow.
        writeShort(16);
        out.write(new byte[] {'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
        // two quantisation tables in zigzag order
        writeMarker(0xDB);
        // Two bytes of length, then for each table one id byte and 64 steps.
        writeShort(2 + 2 * 65);
        for (int t = 0; t < 2; t++)
        {
            // High nibble 0 means 8-bit steps; the low nibble is the table number.
            out.write(t);
            for (int k = 0; k < 64; k++)
            {
                out.write(quant[t][ZIGZAG[k]]);
            }
        }
        // start of frame: baseline, 8 bits, three components without subsampling
        writeMarker(0xC0);
        // Length, precision, height, width and component count, plus three bytes for each
        // component.
        writeShort(8 + 3 * 3);
        out.write(8);
        writeShort(height);
        writeShort(width);
        out.write(3);
        for (int c = 0; c < 3; c++)
        {
            out.write(c + 1);
            // 0x11 sets 1x1 sampling; the next byte chooses quantisation table 0 for Y and 1 for
            // Cb and Cr.
            out.write(0x11);
            out.write(c == 0 ? 0 : 1);
        }
        writeMarker(0xC4);
        // Each table adds one class/id byte and 16 counts plus its values; DC_VALUES is counted
        // twice because both DC tables use it.
        writeShort(2 + 4 * 17 + 2 * DC_VALUES.length + AC_LUMA_VALUES.length + AC_CHROMA_VALUES.length);
        // The high nibble is the class (0 DC, 1 AC) and the low nibble the table number; SOS
        // refers to these numbers.
        writeTable(0x00, DC_LUMA_BITS, DC_VALUES);
        writeTable(0x10, AC_LUMA_BITS, AC_LUMA_VALUES);
        writeTable(0x01, DC_CHROMA_BITS, DC_VALUES);
        writeTable(0x11, AC_CHROMA_BITS, AC_CHROMA_VALUES);
        // start of scan
        writeMarker(0xDA);
        // Length, component count and three trailing bytes, plus two bytes for each component.
        writeShort(6 + 2 * 3);
        out.write(3);
        for (int c = 0; c < 3; c++)
        {
            out.write(c + 1);
            // Y uses DC and AC tables 0; Cb and Cr use tables 1, the same numbers encodeBlock
            // writes with.
            out.write(c == 0 ? 0x00 : 0x11);
        }
        // Spectral selection 0 to 63 and no successive approximation, as a baseline scan requires.
        out.write(0);
        out.write(63);
        out.write(0);
    }

    private void writeTable(int id, int[] bits, int[] values) throws IOException
    {
        out.write(id);
        for (int i = 0; i < 16; i++)
        {
            out.write(bits[i]);
        }
        for (int i = 0; i < values.length; i++)
        {
            out.write(values[i]);
        }
    }

    private void writeMarker(int marker) throws IOException
    {
        out.write(0xFF);
        out.write(marker);
    }

    private void writeShort(int value) throws IOException
    {
        // JPEG lengths and sizes are big-endian.
        out.write(value >> 8 & 0xFF);
        out.write(value & 0xFF);
    }
}
