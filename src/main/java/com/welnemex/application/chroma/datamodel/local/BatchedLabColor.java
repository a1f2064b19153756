/*
 * Holds one color entry for a product within a saved filter, built from two JSON nodes and stored
 * as a DBFlow row. The composition node supplies the hex, the comp value and the adjusted D50 Lab
 * values, while the mcs node supplies the batch and the unadjusted Lab values. The SearchableColor
 * methods read these fields back as Lab objects, packed color ints or hex strings. The owning
 * product is kept in memory when it is passed to the constructor, and is otherwise looked up by
 * its id.
 */
package com.welnemex.application.chroma.datamodel.local;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.welnemex.application.chroma.datamodel.v2.ProductDetail;
import com.welnemex.application.chroma.datamodel.v2.SearchableColor;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.color.ColorConverter;

import java.util.Locale;

public class BatchedLabColor extends BaseModel implements SearchableColor {
    int owningSavedFilterUUID;

    int owningProductUUID;

    double d50L, d50A, d50B, adjd50L, adjd50A, adjd50B;

    public double comp;

    String batch, hex;

    public int owningCompositionDetailPosition;

    int Id;

    private LocalProductDetail product;

    /**
     * The adapter's newInstance uses this constructor to make an empty object, which
     * loadFromCursor then fills.
     */
    BatchedLabColor() {
        //For use by DBFlow
    }

    public BatchedLabColor(int filterUUID,int productUIID, int compositionDetailIndex, JsonObject compositionNODE, JsonObject mcsNODE, LocalProductDetail detail) {

        owningProductUUID = productUIID;
        owningSavedFilterUUID = filterUUID;
        hex = compositionNODE.get("hex").getAsString();
        // Gson reads comp as an int and it is then widened to double, so a value of 40 is stored
        // as 40.0.
        comp = compositionNODE.get("comp").getAsInt();
        owningCompositionDetailPosition = compositionDetailIndex;
        // A node without a batch gets the "-100" marker, which hasUnadjustedColor checks.
        batch = mcsNODE.has("batch")
                ? mcsNODE.get("batch").getAsString()
                : "-100";
        JsonObject lab = mcsNODE.get("lab").getAsJsonObject();
        d50L = lab.get("d50L").getAsDouble();
        d50A = lab.get("d50a").getAsDouble();
        d50B = lab.get("d50b").getAsDouble();
        // The lab variable is reused, and now points at the composition node's Lab values; toLab
        // returns these adjusted values.
        lab = compositionNODE.get("lab").getAsJsonObject();
        adjd50L = lab.get("d50L").getAsDouble();
        adjd50A = lab.get("d50a").getAsDouble();
        adjd50B = lab.get("d50b").getAsDouble();
        this.product = detail;
        // This runs after the fields above are assigned. The hash of the serialized form becomes
        // the row's primary key, so two colors that serialize identically map to the same row.
        this.Id = JsonConverter.serialize(this, "{}").hashCode();
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public ColorConverter.Lab toLab() {
        return new ColorConverter.Lab(adjd50L, adjd50A, adjd50B, ColorConverter.Illuminate.D50, ColorConverter.Observer.TWO_DEGREE);
    }

    @Override
    public int toColor() {
        // Color.parseColor throws IllegalArgumentException when the hex string cannot be parsed.
        return Color.parseColor(hex);
    }

    @Override
    public String toHexCode() {
        return hex;
    }

    @Override
    public String toVariableHexCode() {
        int rgb = AppUtils.toVariableRGB(toColor());
        // Zero-padded: 0x0000FF gives "#0000FF".
        return String.format(Locale.getDefault(), "#%06X", rgb);
    }

    public ProductDetail getProduct() {
        // Objects loaded from the database have no product set, so they run this query each time
        // they are called, because the result is not cached. querySingle returns null when no
        // LocalProductDetail has a matching uniqueId.
        return product == null
                ? new Select().from(LocalProductDetail.class).where(LocalProductDetail_Table.uniqueId.eq(owningProductUUID)).querySingle()
                : product;
    }

    @Override
    public boolean hasUnadjustedColor() {
        // The result is true only for the exact "-100" marker; a batch loaded back as null returns
        // false.
        return "-100".equals(batch);
    }

    @Override
    public ColorConverter.Lab toAdjustedColor() {
        return toLab();
    }

    @Override
    public ColorConverter.Lab toUnadjustedColor() {
        return new ColorConverter.Lab(d50L, d50A, d50B, ColorConverter.Illuminate.D50, ColorConverter.Observer.TWO_DEGREE);
    }

}
