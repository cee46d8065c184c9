/*
 * Builds a Picasso transformation that crops a bitmap to its centred square and draws it as a
 * circle over a disc filled with the border colour. toTransformation reads the builder's fields at
 * call time, so later setter calls still change the drawing and cache key.
 */
package com.velrelix.helper.transform

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.util.TypedValue
import android.widget.ImageView
import com.squareup.picasso.Transformation
import java.util.Arrays

class CircleTransformBuilder {
	private val displayMetrics = Resources.getSystem().displayMetrics
	private val radii = FloatArray(4)
	private var borderWidth = 0f
	private var padding = 0f
	private var borderColorList: ColorStateList = ColorStateList.valueOf(Color.TRANSPARENT)
	private var scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
	private var borderColor = -0x1
	private var bordered = false
	fun toTransformation(): Transformation {
		return object : Transformation {
			override fun key(): String {
				// Picasso uses this string to tell cached results apart, so builders with equal
				// radii, border width, colour list and bordered flag share entries.
				return ("r:" + Arrays.toString(radii) + "b:" + borderWidth + "c:" + borderColorList + "o:" + bordered)
			}

			override fun transform(source: Bitmap): Bitmap {
				val bitmap: Bitmap
				val size = Math.min(source.width, source.height)
				// For a 300x200 source, size is 200 and the crop starts at x = (300 - 200) / 2 =
				// 50, y = 0.
				val cropped = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
				if (cropped != source) {
					source.recycle()
				}
				bitmap = Bitmap.createBitmap(size, size, source.config)
				val canvas = Canvas(bitmap)
				val paint = Paint()
				val shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
				paint.shader = shader
				paint.isAntiAlias = true
				val r = size / 2f
				val borderPaint = Paint()
				borderPaint.color = borderColor
				borderPaint.isAntiAlias = true
				canvas.drawCircle(r, r, r, borderPaint)
				// The image circle is inset by borderWidth, leaving a ring of the border colour.
				// With size 200 and a 4 px border, the image radius is 96.
				canvas.drawCircle(r, r, r - borderWidth, paint)
				cropped.recycle()
				return bitmap
			}
		}
	}

	fun setBorderWidth(borderWidthDp: Float): CircleTransformBuilder {
		// Converted to pixels with the system display density: 2 dp at density 2.0 gives 4 px.
		borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidthDp, displayMetrics)
		return this
	}

	fun setBorderColor(borderColor: Int): CircleTransformBuilder {
		borderColorList = ColorStateList.valueOf(borderColor)
		this.borderColor = borderColor
		return this
	}

	fun setBordered(bordered: Boolean): CircleTransformBuilder {
		this.bordered = bordered
		return this
	}

	fun setPadding(paddingDp: Float): CircleTransformBuilder {
		padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, displayMetrics)
		return this
	}
}
