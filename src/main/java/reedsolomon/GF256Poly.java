package reedsolomon;

import com.itextpdf.text.pdf.qrcode.GF256;

/**
 * Coefficients run from highest degree to constant term; index 0 is the leading coefficient.
 */
public final class GF256Poly {
    public final int[] coefficients;
    public final GF256 field;

    public final GF256Poly add(GF256Poly other) {
        if(!this.field.equals(other.field))
            throw new IllegalArgumentException("GF256Polys do not have same GF256 field");
        // Leading zeros are stripped on construction, so a zero first coefficient means the zero
        // polynomial.
        if((this.coefficients[0] == 0 ? 1 : 0) != 0)
            return other;
        if((other.coefficients[0] == 0 ? 1 : 0) != 0)
            return this;

        int[] object;
        int[] object2;
        if(this.coefficients.length > other.coefficients.length) {
            object = this.coefficients;
            object2 = other.coefficients;
        } else {
            object = other.coefficients;
            object2 = this.coefficients;
        }

        int[] arrayOfInt = new int[object.length];
        // Aligns constant terms: lengths 5 and 3 give k = 2, so the longer one's first two
        // coefficients copy unchanged.
        int k = object.length - object2.length;
        System.arraycopy(object, 0, arrayOfInt, 0, k);
        for(int i = k; i < object.length; i++)
            arrayOfInt[i] = GF256.addOrSubtract(object2[i - k], object[i]);
        return new GF256Poly(this.field, arrayOfInt);
    }

    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer(8 * (this.coefficients.length - 1));
        int i = this.coefficients.length;
        while(--i >= 0) {
            int coefficient = this.coefficients[this.coefficients.length - 1 - i];
            if(coefficient != 0) {
                if(coefficient < 0) {
                    stringBuffer.append(" - ");
                    coefficient = -coefficient;
                } else if(stringBuffer.length() > 0)
                    stringBuffer.append(" + ");
                // A coefficient of 1 is printed only on the constant term.
                if(i == 0 || coefficient != 1) {
                    int log = this.field.log(coefficient);
                    if(log == 0)
                        stringBuffer.append('1');
                    else if(log == 1)
                        stringBuffer.append('a');
                    else {
                        stringBuffer.append("a^");
                        stringBuffer.append(log);
                    }
                }
                if(i != 0) {
                    if(i == 1)
                        stringBuffer.append('x');
                    else {
                        stringBuffer.append("x^");
                        stringBuffer.append(i);
                    }
                }
            }
        }
        return stringBuffer.toString();
    }

    public GF256Poly(GF256 field, int[] coefficients) {
        if(coefficients.length != 0) {
            this.field = field;
            int i = coefficients.length;
            // strip leading zero coefficients
            if(i > 1 && coefficients[0] == 0) {
                int j;
                for(j = 1; j < i && coefficients[j] == 0; j++)
                    continue;
                // All zeros collapse to the field's zero; otherwise {0, 0, 3, 1} becomes {3, 1}.
                if(j == i)
                    this.coefficients = field.getZero().coefficients;
                else {
                    this.coefficients = new int[i - j];
                    System.arraycopy(coefficients, j, this.coefficients, 0, this.coefficients.length);
                }
            } else
                this.coefficients = coefficients;
            return;
        }
        throw new IllegalArgumentException();
    }
}
