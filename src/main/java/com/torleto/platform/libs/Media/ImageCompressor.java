/*
 * Shrinks one image file per run: it decodes the file with a sample size, applies its EXIF
 * rotation and a scale toward pixel limits, and re-encodes it, lowering quality while an optional
 * byte limit is exceeded. setSource must succeed first; limits come from setLimits, setMaxSize or
 * setMaxBytes, and the output path is either set beforehand or generated during compression.
 * compressImage returns and stores -1 when no source is loaded or a step fails, 0 when nothing is
 * written, and 1 when the output file is written. reset clears the path, EXIF data, sizes, limits
 * and result for the next image.
 */
package com.torleto.platform.libs.Media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.torleto.platform.tools.AppLogs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * 压缩图片
 */
public class ImageCompressor {
    private ExifInterface exif;
    private String sourcePath;
    private File outputFile;
    /**
     * Source size from the bounds decode. calcSampleSize rounds odd values up to even in place,
     * and compressImage later compares the decoded bitmap against these adjusted values.
     */
    private int srcWidth;
    private int srcHeight;
    private boolean enabled = false;
    private int maxWidth = 0;              // 最大宽度（像素）
    private int maxHeight = 0;             // 最大高度（像素）
    private int maxBytes = 0;               // 期望最大大小（字节）
    private int resultCode = 0;
    private boolean loaded = false;
    /**
     * Set by setSource from the extension, with jpeg folded into jpg; its name becomes the
     * extension of generated output files.
     */
    ImageType imageType = ImageType.jpg;


    public void reset(){
        exif = null;
        sourcePath = null;
        outputFile = null;
        srcWidth = 0;
        srcHeight = 0;
        maxWidth = 0;              // 最大宽度（像素）
        maxHeight = 0;             // 最大高度（像素）
        maxBytes = 0;
        resultCode = 0;
        loaded = false;
    }

    /**
     * The limits' bitrate becomes the byte limit; null leaves the current limits in place.
     */
    public void setLimits( MediaLimits limits){
        if(limits != null){
            this.maxWidth = limits.maxWidth;
            this.maxHeight = limits.maxHeight;
            this.maxBytes = limits.bitrate;
        }
    }

    /**
     * An unknown extension returns false and clears loaded, so compressImage then returns -1.
     * Unreadable EXIF data is not fatal: exif stays null and no rotation is applied.
     */
    public boolean setSource(String imagePath) {
        imageType = ImageTypes.getImageType(imagePath);
        if (imageType != null) {
            if(imageType.equals(ImageType.jpeg))
                imageType = ImageType.jpg;
            sourcePath = imagePath;
            try {
                exif = new ExifInterface(imagePath);
            }
            catch (Exception ex){
                exif = null;
            }
            loaded = true;
            return true;
        }
        loaded = false;
        return false;
    }

    /**
     * The file name is a random UUID plus the type's extension, placed in the directory from
     * FileUtil.buildAppFilePath.
     */
    public void createOutputFile() {
        String fn = UUID.randomUUID().toString() + "." + imageType.name();
        String path = FileUtil.buildAppFilePath(fn);
        setOutputPath(path);
    }

    public void setOutputPath( String path) {
        outputFile = new File(path);
    }

    public String getOutputPath() {
        if(outputFile == null)
            return "";
        return outputFile.toString();
    }

    public File getOutputFile(){
        return outputFile;
    }

    public void setMaxSize( int _maxWidth, int _maxHeight) {
        maxWidth = _maxWidth;
        maxHeight = _maxHeight;
    }

    public void setMaxBytes(int _maxBytes) {
        maxBytes = _maxBytes;
    }

    public int compress() {
        return compressImage(0, 0);
    }

    /**
     * 压缩图片
     *
     * @param reduceMode 0 缩放压缩, 1 质量压缩
     * @param rateX 压缩比例
     */
    public int compressImage(int reduceMode, int rateX) {
        if(!loaded) {
            resultCode = -1;
            return resultCode;
        }
        resultCode = 0;
        // GIF sources are never re-encoded and give 0 with no output.
        if(imageType == ImageType.gif)
            return resultCode;

        Bitmap bitmapSrc = null;
        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // This pass reads only the header, filling outWidth and outHeight without allocating
            // pixels; calcSampleSize needs those sizes.
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 1;
            BitmapFactory.decodeFile(sourcePath, opts );

            srcWidth = opts.outWidth;
            srcHeight = opts.outHeight;
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = calcSampleSize();
            if(reduceMode == 1) {
                // Mode 1 decodes at two bytes per pixel with no alpha channel.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            // 解析
            bitmapSrc = BitmapFactory.decodeFile(sourcePath, opts);

            // check if we need to rotate the output image
            if ( bitmapSrc!= null) {
                int rotation = readExifRotation();
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);

                // The ratio is measured on the sampled bitmap. For 4000x3000 with 1080x1080
                // limits, calcSampleSize gives 3, which BitmapFactory rounds down to the power of
                // two 2, so 2000x1500 is decoded; the ratio is then min(0.54, 0.72) = 0.54, giving
                // 1080x810.
                float scaleRatio = calcScaleRatio(bitmapSrc.getWidth(), bitmapSrc.getHeight());
                Bitmap temp = transformBitmap(bitmapSrc, rotation, scaleRatio);
                BitmapUtils.recycleBitmap(bitmapSrc);
                // A ratio of 0 means no limit is exceeded. In scaling mode with a sample size of 1
                // the rotated copy is dropped and 0 is returned with no output, so EXIF rotation
                // alone never produces a file.
                if ( scaleRatio == 0 && reduceMode == 0 && opts.inSampleSize == 1) {
                    BitmapUtils.recycleBitmap(temp);
                    resultCode = 0;
                    return resultCode;
                }
                bitmapSrc = temp;
            }

            // transformBitmap returns null when createBitmap throws, and that case ends here with
            // -1.
            if( bitmapSrc == null || BitmapUtils.isNullOrRecycled(bitmapSrc)) {
                resultCode = -1;
                return resultCode;
            }

            // In mode 0 with sample size 1, output is written only when a side of the transformed
            // bitmap exceeds the recorded source size, as a 90 or 270 degree rotation of a
            // non-square image can cause; otherwise the else branch returns 0 without writing.
            if (reduceMode != 0 || opts.inSampleSize != 1
                    || bitmapSrc.getWidth() > srcWidth || bitmapSrc.getHeight() > srcHeight ) {
                Bitmap.CompressFormat compressFormat = getCompressFormat();
                // Compress into memory, then write to the output file.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                if ( maxBytes > 0) {
                    // Mode 0 steps quality through 100, 90, ..., 0 and then -10, which
                    // Bitmap.compress rejects with an exception, so output still above maxBytes at
                    // quality 0, PNG output included, ends in -1.
                    int quality = 100;
                    bitmapSrc.compress(compressFormat, quality, stream);
                    // Mode 0 lowers quality by 10 per pass. Mode 1 lowers it by rateX, and once
                    // rateX reaches the current quality, or when rateX is not positive, it writes
                    // one final pass at that quality and stops. PNG ignores quality, so only JPEG
                    // output shrinks here.
                    while (stream.toByteArray().length > maxBytes) {
                        stream.reset( );
                        if( reduceMode == 0) {
                            quality -= 10;
                        } else {
                            if(rateX <= 0 || rateX >= quality) {
                                bitmapSrc.compress(compressFormat, quality, stream);
                                break;
                            }
                            quality -= rateX;
                        }
                        bitmapSrc.compress(compressFormat, quality, stream);
                    }
                } else {
                    if( reduceMode == 0) {
                        // With no byte limit there is a single pass: quality 95 in mode 0, or 100
                        // minus rateX in mode 1, so rateX 20 gives 80.
                        bitmapSrc.compress(compressFormat, 95, stream);
                    } else {
                        bitmapSrc.compress(compressFormat, 100 - rateX, stream);
                    }
                }

                bitmapSrc.recycle();

                // Mode 0 writes to the preset output path or a newly generated one; mode 1
                // overwrites the source file itself.
                if(reduceMode == 0) {
                    if (outputFile == null) {
                        createOutputFile();
                    }
                }
                else if(reduceMode == 1){
                    outputFile = new File(sourcePath);
                    if( !outputFile.exists()){
                        outputFile.mkdir();
                    }
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                fos.write(stream.toByteArray());
                fos.flush();
                fos.close();
                stream.close();

                // reclaim memory
                try {
                    if (!BitmapUtils.isNullOrRecycled(bitmapSrc))
                        BitmapUtils.recycleBitmap(bitmapSrc);
                    bitmapSrc = null;
                }
                catch (Exception ex) {
                    AppLogs.logException(ex);
                }
            }
            else {
                // 无需压缩，仅回收内存
                try {
                    BitmapUtils.recycleBitmap(bitmapSrc);
                }
                catch (Exception ex) {
                    AppLogs.logException(ex);
                }
                bitmapSrc = null;
                resultCode = 0;
                return resultCode;
            }

            resultCode = 1;
            return resultCode;
        }
        catch (Exception ex) {
            AppLogs.logException(ex);
            resultCode = -1;
            return resultCode;
        }
        finally {
            // Covers the early returns and exceptions that leave the working bitmap unrecycled.
            try {
                if(!BitmapUtils.isNullOrRecycled(bitmapSrc))
                    BitmapUtils.recycleBitmap(bitmapSrc);
            }
            catch (Exception ex){
                AppLogs.logException(ex);
            }
        }
    }

    // 旋转并缩放图像
    private Bitmap transformBitmap(Bitmap bitmap, int rotate, float scaleRatio) {
        Bitmap result = null;
        if (bitmap != null) {
            result = applyMatrix(bitmap, rotate, scaleRatio, new Matrix());
        }
        return result;
    }

    /**
     * Rotates first, then scales both axes by scaleRatio when it is positive. readExifRotation
     * never returns -1, so the rotation step always runs, with 0 leaving the image as is. An
     * exception is logged and gives null.
     */
    private Bitmap applyMatrix(Bitmap bitmap, int rotate, float scaleRatio, Matrix m) {
        Bitmap result = null;
        if (bitmap != null) {
            try {
                if (rotate!=-1) {
                    m.postRotate(rotate);
                }
                if(scaleRatio>0){
                    m.postScale(scaleRatio,scaleRatio);
                }
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
            catch (Exception ex) {
                AppLogs.logException(ex);
            }
        }
        return result;
    }

    /**
     * Returns 0 when no scaling is needed. With both limits set, the smaller of the width and height
     * ratios is used: 1500x1000 against 1080x1080 gives 1080 / 1500 = 0.72.
     */
    private float calcScaleRatio(int w, int h) {
        float r = 0;
        if(maxWidth <= 0 && maxHeight <= 0)
            return r;
        // With one limit set only that side counts: maxWidth 1080 against width 2160 gives 0.5.
        if(maxWidth > 0 && maxHeight <= 0){
            if( w <= maxWidth) {
                return r;
            }
            else {
                r = (float) maxWidth / (float) w;
            }
        }
        else if(maxHeight > 0 && maxWidth <= 0){
            if( h <= maxHeight) {
                return r;
            }
            else {
                r = (float) maxHeight / (float) h;
            }
        }
        else {
            if (w <= maxWidth && h <= maxHeight) {
                return r;
            } else {
                r = Math.min((float) maxWidth / (float) w, (float) maxHeight / (float) h);
            }
        }
        return r;
    }

    /**
     * Computes inSampleSize for the full decode. It first rounds odd source sides up to even and
     * stores them back in srcWidth and srcHeight.
     */
    private int calcSampleSize() {
        if(srcWidth % 2 == 1 ){
            srcWidth += 1;
        }
        if(srcHeight % 2 == 1 ){
            srcHeight += 1;
        }
        // With no limits the choice follows scale = short / long side. Above 0.5625 it grows with
        // the long side, so 4000x3000 gives 2, and a long side of exactly 4990 takes the last
        // branch: 4990 / 1280 = 3. Between 0.5 and 0.5625 it is long / 1280, so 4000x2200 gives 3;
        // narrower images use ceil(long * scale / 1280), so 6000x2000 gives 2.
        if(maxWidth <= 0 && maxHeight <= 0) {
            int longSide = Math.max(srcWidth,srcHeight);
            int shortSide = Math.min(srcWidth,srcHeight);
            float scale = (float) shortSide / longSide;
            if( scale <= 1 && scale > 0.5625) {
                if (longSide < 1664) {
                    return 1;
                } else if (longSide >= 1664 && longSide < 4990) {
                    return 2;
                } else if (longSide > 4990 && longSide < 10240) {
                    return 4;
                } else {
                    int m = longSide / 1280;
                    if( m==0) {
                        return 1;
                    }
                    else {
                        return m;
                    }
                }
            }
            else if( scale <= 0.5625 && scale > 0.5) {
                int m = longSide / 1280;
                if( m==0) {
                    return 1;
                }
                else {
                    return m;
                }
            }
            else {
                return (int) Math.ceil(longSide / (1280.0 / scale));
            }
        }

        int r = 1;
        if( maxWidth > 0 && maxHeight <= 0) {
            if ( srcWidth <= maxWidth) {
                return r;
            } else {
                // The product gives back about maxWidth, so r is srcWidth / maxWidth rounded down:
                // 4000 against 1080 gives 3.
                int w = (int) (maxWidth / (float) srcWidth * srcWidth);
                r = (int)(srcWidth / w);
            }
        } else if( maxHeight > 0 && maxWidth <= 0) {
            if( srcHeight <= maxHeight) {
                return r;
            } else {
                int h = (int) (maxHeight / (float) srcHeight * srcHeight);
                r = (int) (srcHeight / h);
            }
        } else {
            if (srcWidth <= maxWidth && srcHeight <= maxHeight) {
                return r;
            } else if (srcWidth >= srcHeight) {
                int w = (int) (maxWidth / (float) srcWidth * srcWidth);
                r = (int)( srcWidth / w);
            } else {
                int h = (int) (maxHeight / (float) srcHeight * srcHeight);
                r = (int) (srcHeight / h);
            }
        }
        if( r <= 0) {
            r = 1;
        }
        return r;
    }

    /**
     * Only a .png source gives PNG; jpg, jpeg and webp sources are all encoded as JPEG.
     */
    private Bitmap.CompressFormat getCompressFormat() {

        Bitmap.CompressFormat compressFormat;
        if ( ImageTypes.isPngFile(sourcePath)) {
            compressFormat = Bitmap.CompressFormat.PNG;
        }
        else {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        return compressFormat;
    }

    /**
     * Maps the EXIF orientation to 90, 180 or 270 degrees; no EXIF data, a missing tag or a
     * mirrored orientation gives 0.
     */
    private int readExifRotation() {
        if(exif == null)
            return 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }



    /**
     * After a mode 1 run outputFile is the source path, so this deletes the source image.
     */
    public void deleteOutputFile(){
        if( outputFile != null){
            FileUtil.deleteFile(outputFile.toString());
        }
    }

}
