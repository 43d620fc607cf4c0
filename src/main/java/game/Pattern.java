/*
 * Stores each wave's notes as two byte rows, pitch and length, indexed by [wave][step], and writes
 * or reads them as raw bytes on gzip streams. Copies duplicate each row, so edits to a copy do not
 * reach the source.
 */
package game;

import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Pattern
{
  /**
   * A note pattern. Contains note positions and lengths.
   */

  public byte[][] array;
  /**
   * Length in steps of the note that starts at that step, kept beside its pitch in array; a pitch
   * of -1 marks an empty step.
   */
  public byte[][] lengths;
  byte length;

  public Pattern(byte waves, byte maxLength, byte length)
  {
    this.length = length;
    array = new byte[waves][length];
    lengths = new byte[waves][length];
    for (int i = 0; i < waves; i++)
    {
      for (int j = 0; j < length; j++)
      {
        array[i][j] = -1;
        lengths[i][j] = -1;
      }
    }
  }

  private Pattern(Pattern source)
  {
    length = source.length;
    array = new byte[source.array.length][];
    lengths = new byte[source.lengths.length][];
    for (int i = 0; i < source.array.length; i++)
    {
      array[i] = source.array[i].clone();
      lengths[i] = source.lengths[i].clone();
    }
  }

  /**
   * Writes the step count, then each wave's pitch row and length row, and returns the bytes
   * written: 4 waves of 16 steps give 1 + 4*2*16 = 129.
   */
  public int save(GZIPOutputStream fz) throws IOException
  {
    fz.write(length);
    int accum = 1;
    for (int i = 0; i < array.length; i++)
    {
      accum += array[i].length;
      fz.write(array[i]);
      accum += lengths[i].length;
      fz.write(lengths[i]);
    }
    return accum;

  }

  /**
   * Reads in the same order but keeps the rows' sizes, so this pattern must already have the saved
   * wave and step counts.
   */
  public int load(GZIPInputStream fz) throws IOException
  {
    length = (byte) fz.read();
    int accum = 1;
    for (int i = 0; i < array.length; i++)
    {
      accum += Main.reliableRead(fz, array[i]);
      accum += Main.reliableRead(fz, lengths[i]);
    }
    return accum;

  }

  public Pattern clone()
  {
    return new Pattern(this);
  }

  public void copyFrom(Pattern sourcePattern, int sourceWave)
  {
    // -1 copies every wave; any other value copies only that wave.
    if (sourceWave == -1)
    {
      for (int i = 0; i < sourcePattern.array.length; i++)
      {
        array[i] = sourcePattern.array[i].clone();
        lengths[i] = sourcePattern.lengths[i].clone();
      }
    }
    else
    {
      array[sourceWave] = sourcePattern.array[sourceWave].clone();
      lengths[sourceWave] = sourcePattern.lengths[sourceWave].clone();
    }
  }

}
