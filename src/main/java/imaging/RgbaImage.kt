package imaging

/** An image as R,G,B,A bytes, with its size and the aspect ratio of the image it was made from. */
class RgbaImage(val bytes: ByteArray, val width: Int, val height: Int, val aspectRatio: Double)
