package dev.daltavik.android;

/** Grid math shared by drawing and hit-testing of the banana
 *  background. */
final class BananaGrid
{
    static final float TILE_DP = 76;
    static final float STEP_DP = 124;
    static final float ROW_DP = 96;
    static final float SPEED_X_DP = 9;
    static final float SPEED_Y_DP = 6;
    static final float GRID_DEG = -14;
    static final float HIT_DP = 34;
    static final long NONE = Long.MIN_VALUE;

    private BananaGrid() {}

    /** Rows this returns true for are offset horizontally by half a
     *  step. */
    static boolean odd(int row)
    {
        // True for even rows; -2 & 1 is 0, so negative rows follow the same pattern.
        return (row & 1) == 0;
    }

    static long key(int row, int col)
    {
        // The row goes in the high 32 bits. The mask stops a negative column from filling them, so
        // (1, -1) gives 0x00000001FFFFFFFF.
        return ((long)row << 32) | (col & 0xffffffffL);
    }

    static double centreX(int row, int col, float dy, double centerX)
    {
        return col * (double)dy + (odd(row) ? dy / 2 : 0) + centerX;
    }

    static double centreY(int row, float oy, double centerY)
    {
        return row * (double)oy + centerY;
    }

    /** Maps a touch point back to one painted grid cell, or NONE when
     *  no banana is within reach. */
    static long hit(float x, float y, float width, float height,
        double centerX, double centerY, float density)
    {
        float dy = STEP_DP * density;
        float oy = ROW_DP * density;
        double theta = Math.toRadians(GRID_DEG);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        double tx = x - width / 2.0;
        double ty = y - height / 2.0;
        // Inverse rotation: maps the touch into the grid frame that canvas.rotate(GRID_DEG)
        // painted.
        double rx = tx * cos + ty * sin;
        double ry = -tx * sin + ty * cos;

        int nearestRow = (int)Math.round((ry - centerY) / oy);
        double radius = HIT_DP * density;
        double best = radius * radius;
        long hit = NONE;
        // Odd rows are shifted half a step, so the nearest banana may sit in a neighbouring row;
        // all three rows are checked.
        for( int r = nearestRow - 1; r <= nearestRow + 1; r++ )
        {
            int c = (int)Math.round((rx - centerX - (odd(r) ? dy / 2 : 0))
                / dy);
            double ex = rx - centreX(r, c, dy, centerX);
            double ey = ry - centreY(r, oy, centerY);
            double distance = ex * ex + ey * ey;
            // Starts from HIT_DP squared, so only bananas within 34 dp count, and the closest one
            // wins.
            if( distance <= best )
            {
                hit = key(r, c);
                best = distance;
            }
        }
        return hit;
    }
}
