/*
 * Constants for the PNG writer: the file signature, which writeSignature writes first, and
 * four-byte chunk type codes, which writeChunk writes after each chunk's length and includes in
 * its CRC. Classes that implement the interface use these names unqualified.
 */
package app.png;

public interface PngChunkTypes {
    byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    byte[] chunkHeader = {73, 72, 68, 82};
    byte[] chunkData = {73, 68, 65, 84};
    byte[] chunkEnd = {73, 69, 78, 68};
    byte[] chunkPalette = {80, 76, 84, 69};
    byte[] chunkBackground = {98, 75, 71, 68};
    byte[] chunkChroma = {99, 72, 82, 77};
    byte[] chunkGamma = {103, 65, 77, 65};
    byte[] chunkHistogram = {104, 73, 83, 84};
    byte[] chunkOffset = {111, 70, 70, 115};
    byte[] chunkCalibration = {112, 67, 65, 76};
    byte[] chunkPhysical = {112, 72, 89, 115};
    byte[] chunkSignificantBits = {115, 66, 73, 84};
    byte[] chunkText = {116, 69, 88, 116};
    byte[] chunkTime = {116, 73, 77, 69};
    byte[] chunkRewrite = {116, 82, 87, 83};
    byte[] chunkCompressedText = {122, 84, 88, 116};
}
