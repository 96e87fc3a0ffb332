/**
 * How skin-like each colour is, for the face search's skin sums. The index is the top four bits
 * of red, green and blue, packed as rrrrggggbbbb; a colour counts as skin (64) or not (0) by a
 * plain rule on the middle of its 16x16x16 cell: bright enough, red above green above or near
 * blue, and red well apart from green.
 */
final class ColorLut
{
    public static final short[] table = new short[4096];

    static
    {
        for (int i = 0; i < 4096; i++)
        {
            // Each channel is taken at the middle of its cell. For example, index 0xA53 gives r
            // 168, g 88 and b 56, which passes the rule below and scores 64.
            int r = (i >> 8 << 4) + 8;
            int g = (i >> 4 & 0xF) << 4 | 8;
            int b = (i & 0xF) << 4 | 8;
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            if (r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b)
            {
                table[i] = 64;
            }
        }
    }
}
