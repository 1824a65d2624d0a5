package unnamed;

/**
 * A generator that outputs a code from save data
 */
public class CodeGenerator
{
    /** Valid characters */
    public static final char[] ALPHABET = {'B', 'C', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P',
                                           'Q', 'R', 'S', 'T', 'V', 'W', 'X', 'Y', 'Z', '6', '7'};

    /**
     * Generates a pass code from save data
     *
     * @param seed a string the code is derived from
     * @param level the player's level
     * @param stage the player's game progress
     * @return an alphanumeric code
     */
    public String generateCode(String seed, int level, int stage)
    {
        char[] values = new char[5];

        long seedVal = hashString(seed);

        // Only the low four bits survive the mask that follows, one per chunk in encodeChars.
        // Levels 1 and 17 therefore encode alike.
        values[0] = (char) ((level ^ seedVal) & 0xff);
        values[1] = (char) (((stage >> 16) ^ (seedVal >> 8)) & 0xff);
        values[2] = (char) (((stage >> 8) ^ (seedVal >> 16)) & 0xff);
        values[3] = (char) ((stage ^ (seedVal >> 24)) & 0xff);

        // Limit
        values[0] &= 0x0F;

        // The sum is at most 255 * 40 = 10200, so sum >> 8 is at most 39. The checksum and this
        // byte both stay under 256.
        values[4] = (char) (checksum(values) ^ ((seedVal >> 8) & 0xff));

        return new String(encodeChars(values), 0, 8);
    }

    /**
     * A string-to-integer hashing function
     *
     * @param s an input string
     * @return a pseudo-random value
     */
    public long hashString(String s)
    {
        long value = 0;
        long a = 5;
        long b = 3;
        int padding = -20;

        if (s != null && s.length() > 0)
        {
            int len = s.length();

            // Manipulate the pad size accordingly
            int padSize = 32 / (len * 4) + 1;

            for (int k = 0; k < padSize; k++)
            {
                // Linear iterate
                for (int i = 0; i < len; i++)
                {
                    // value wraps silently on long overflow. A null or empty string hashes to 0.
                    value = (value * a + (s.charAt(i) & 255) + padding);
                }

                // Reverse scan
                for (int i = len - 1; i >= 0; i--)
                {
                    value = (value * b + (s.charAt(i) & 255) + padding);
                }
            }
        }

        return value;
    }

    /**
     * Printable charset
     *
     * @param c input char values
     * @return encoded chars
     */
    public char[] encodeChars(char[] c)
    {
        int radix = ALPHABET.length;
        int[] chunk = new int[4];
        char[] v = new char[9];

        // Extract the encoded level
        int level = c[0];

        // One bit of the level goes to each chunk
        for (int i = 0; i < 4; i++)
        {
            // Each chunk gets 1 level bit plus four 2-bit groups, nine bits in all, so 0..511.
            chunk[i] = level & 0x1;
            level >>= 1;
        }

        // Spread each byte across the chunks, two bits at a time
        for (int i = 1; i < 5; i++)
        {
            int val = c[i];

            for (int j = 0; j < 4; j++)
            {
                chunk[j] <<= 2;
                chunk[j] |= val & 0x3;
                val >>= 2;
            }
        }

        // Encode each chunk as two alphanumeric values
        for (int i = 0; i < 4; i++)
        {
            // 511 / 23 = 22, so both the quotient and the remainder index into the 23-letter
            // ALPHABET.
            v[2 * i] = ALPHABET[chunk[i] % radix];
            v[2 * i + 1] = ALPHABET[chunk[i] / radix];
        }

        // Add null terminator
        v[8] = '\0';

        // generateCode leaves the trailing '\0' out of the string it builds.
        return v;
    }

    /**
     * Calculates an 8-bit checksum
     *
     * @param values A byte array
     * @return Checksum
     */
    public char checksum(char[] values)
    {
        // Null check
        if (values != null)
        {
            int sum = 0;

            // Sum each byte up
            for (int i = 0; i < 4; i++)
            {
                sum = sum * 3 + values[i];
            }

            return (char) ((sum & 0xFF) ^ (sum >> 8));
        }

        return '\0';
    }
}
