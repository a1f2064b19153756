package com.welnemex.application.chroma.datamodel.v2;

import android.support.v7.graphics.Palette;

import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.color.ColorConverter;

/**
 * Colorable backed by a Palette swatch
 */
public class PaletteSwatchColorable implements Colorable{
  private final Palette.Swatch swatch;
  public PaletteSwatchColorable(Palette.Swatch swatch){
    this.swatch =swatch;
  }

  @Override
  public ColorConverter.Lab toLab() {
    return new ColorConverter.RGB(this.toColor()).toLAB();
  }

  @Override
  public int toColor() {
    return swatch.getRgb();
  }

  /**
   * Will convert the Rgb integer of the swatch to Hex
   * @return The HexCode as String
   */
  @Override
  public String toHexCode() {

    // Drops the alpha byte, for example 0xFF3366CC gives "#3366cc". This needs alpha of at least
    // 0x10 so toHexString returns eight digits.
    return "#" + Integer.toHexString(toColor()).substring(2);
  }

  @Override
  public String toVariableHexCode() {
    //Convert the color to its variable RGB value
    int variableValue = AppUtils.toVariableRGB(toColor());

    //return the converted variable hex code
    return String.format("#%06X",variableValue);
  }
}
