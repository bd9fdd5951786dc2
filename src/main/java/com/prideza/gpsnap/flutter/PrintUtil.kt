/*
 * Stateless helpers reached through the companion object: bytes to lowercase hex text and back,
 * and scaling a bitmap to an exact target size.
 */
package com.prideza.gpsnap.flutter

import android.graphics.Bitmap
import android.graphics.Matrix

class PrintUtil {
    companion object {
        /**
         * bytes转换成16进制
         */
        fun byteArr2HexStr(arrB: ByteArray): String {
            val iLen = arrB.size
            val sb = StringBuffer(iLen * 2)
            for (i in 0 until iLen) {
                // Bytes are signed, so negatives are lifted into 0..255: byte -1 becomes 255 and
                // is written "ff"; byte 10 gets a leading zero, "0a".
                var intTmp = arrB[i].toInt()
                while (intTmp < 0) {
                    intTmp += 256
                }
                if (intTmp < 16) {
                    sb.append("0")
                }
                sb.append(Integer.toString(intTmp, 16))
            }
            return sb.toString()
        }

        /**
         * 16进制转换成bytes
         */
        fun hexStr2ByteArr(strIn: String): ByteArray {
            // Expects an even number of ASCII hex characters; each pair becomes one byte, so
            // "0aff" yields 0x0A then 255, stored as -1.
            val arrB = strIn.toByteArray()
            val iLen = arrB.size

            val arrOut = ByteArray(iLen / 2)
            var i = 0
            while (i < iLen) {
                val strTmp = String(arrB, i, 2)
                arrOut[i / 2] = Integer.parseInt(strTmp, 16).toByte()
                i += 2
            }
            return arrOut
        }

        /**
         * 想要的位图要与打印的位图比例一致才好
         */
        fun resizeBitmap(bm: Bitmap?, dstWidth: Int, dstHeight: Int): Bitmap? {
            if (bm == null) {
                return null
            }
            // A bitmap already at the target size comes back as the same instance, before the size
            // check.
            if (bm.width == dstWidth && bm.height == dstHeight) {
                return bm
            }
            if (dstWidth < 1 || dstHeight < 1) {
                throw IllegalArgumentException("Bitmap output width and height must greater than 1")
            }
            // Axes scale independently, so aspect ratio is not kept: 200x100 to 400x100 gives
            // factors 2.0 and 1.0.
            val scalingW = dstWidth.toFloat().div(bm.width)
            val scalingH = dstHeight.toFloat().div(bm.height)
            val matrix = Matrix()
            matrix.postScale(scalingW, scalingH)
            return Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
        }
    }
}
