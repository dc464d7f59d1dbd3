/**
 * Loading animation: a ring of blocks with one lit block that moves on each frame.
 */
public final class Animation
{
	private int step;
	private int frameCount;
	private int frame = 0;

	/**
	 * @param step		frames advanced per draw
	 * @param frameCount	blocks in the ring
	 */
	public Animation( int step, int frameCount )
	{
		this.step = step;
		this.frameCount = frameCount;
	}

	/**
	 * Draw the ring centred on x, y and advance it.
	 */
	public final void draw( int x, int y )
	{
		for (int i = 0; i < frameCount; i++)
		{
			// the blocks sit on a circle of radius 20, a quarter turn every frameCount / 4 blocks
			int angle = i * 360 / frameCount;
			int bx = x + cosTable(angle) * 20 / 100;
			int by = y + cosTable(angle + 270) * 20 / 100;
			int colour = (i == frame) ? GameCanvasBase.rgb(255, 255, 255) : GameCanvasBase.rgb(80, 80, 120);
			GameCanvasBase.fillRect(bx - 2, by - 2, 4, 4, colour);
		}
		frame = (frame + step) % frameCount;
	}

	// cosine in hundredths, from a 15 degree table
	private static int cosTable( int angle )
	{
		int[] cos = {100, 97, 87, 71, 50, 26, 0};
		angle = ((angle % 360) + 360) % 360;
		int a = angle % 180;
		int value = a <= 90 ? cos[a / 15] : -cos[(180 - a) / 15];
		return angle < 180 ? value : -value;
	}
}
