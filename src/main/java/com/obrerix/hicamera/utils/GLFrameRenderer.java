/*
 * Displays raw I420 frames on a GLSurfaceView. writeSample, or writeBitmap after getYUV converts
 * an ARGB bitmap to I420, copies a frame's Y, U and V planes into buffers under the object's lock.
 * onDrawFrame, on the GL thread, uploads each plane as a one-channel texture and draws a
 * full-screen quad whose fragment shader turns the planes back into RGB. onSurfaceCreated must run
 * first, since it creates the texture names, the shader program and the vertex buffers that draw
 * reads. The bNeedSleep flag, shared by writer and renderer, marks whether a new frame has arrived
 * since the last draw.
 */
package com.obrerix.hicamera.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {

    //=====================================================
    // Member Variables
    //=====================================================

    int mHeight = 0;                            // Sampled Width & Height of Encoded Data
    /**
     * writeSample replaces all three plane buffers together whenever the frame size changes; Y
     * holds width*height bytes and U and V a quarter of that each, and onDrawFrame reads them
     * under the same lock.
     */
    ByteBuffer mYByteBuffer = null;        // YUV planes (luma and chroma)
    ByteBuffer mUByteBuffer = null;
    ByteBuffer mVByteBuffer = null;
    /**
     * Stays zero until the first valid writeSample; onDrawFrame draws nothing while either
     * dimension is zero.
     */
    int mWidth = 0;

    /**
     * positionBuffer and textCoodBuffer are direct, native-order float buffers filled by loadVBOs,
     * because glVertexAttribPointer reads them as native memory at draw time.
     */
    FloatBuffer positionBuffer = null;     // Buffer for Geometry Vertex Coordinates
    /**
     * Attribute and uniform locations looked up in createShaders; a name the linked program does
     * not contain yields -1.
     */
    int positionSlot = 0;
    int programHandle = 0;
    int texRangeSlot = 0;
    /**
     * Texture names for the Y, U and V planes, created in onSurfaceCreated and bound to units 0, 1
     * and 2 in draw.
     */
    int[] texture = new int[3];
    int[] textureSlot = new int[3];

    // Shader handles
    int vertexShader = 0;
    int yuvFragmentShader = 0;

    byte yuvData[] = null;
    /**
     * Texture coordinate (0,0), the first uploaded row, pairs with the top-left position vertex,
     * so the frame's first row is drawn at the top of the screen; the order top-left, bottom-left,
     * top-right, bottom-right forms two triangles as a strip.
     */
    FloatBuffer textCoodBuffer = null;

    /**
     * writeSample sets this false and each onDrawFrame sets it back to true, so true means the
     * buffers hold a frame that was already drawn.
     */
    boolean  bNeedSleep = true;

    private int nCount = 0;

    /**
     * Texture coordinates for the four vertices of the quad
     */
    final float[] textCoodBufferData = {
            0.0f,  0.0f, 0.0f, 1.0f,
            0.0f,  1.0f, 0.0f, 1.0f,
            1.0f,  0.0f, 0.0f, 1.0f,
            1.0f,  1.0f, 0.0f, 1.0f
    };

    // How to arrange vertices when drawing
    final float[] positionBufferData = {

            -1.0f,1.0f,0.0f,1.0f,   // top left
            -1.0f,-1.0f,0.0f,1.0f,  // bottom left
            1.0f,1.0f,0.0f,1.0f,    // top right
            1.0f,-1.0f,0.0f,1.0f,   // bottom right
    };

    //=====================================================
    // Constructor
    //=====================================================
    public GLFrameRenderer()
    {

    }
    /**
     * Requests an OpenGL ES 2.0 context, which the GLES20 calls here need; it has to run before
     * the view is given this renderer.
     */
    public GLFrameRenderer(GLSurfaceView GLView){
        //set GL Version
        GLView.setEGLContextClientVersion(2);
    }

    //=====================================================
    // Initialize Shader
    //=====================================================
    public static int compileShader(String code,int type)
    {
        // Returns a shader handle, or 0 when glCreateShader fails or the source does not compile;
        // on a compile error the info log goes to the log and the shader is deleted so its handle
        // does not leak.
        int shader = GLES20.glCreateShader(type);

        if(shader != 0) {
            int[] compiled = new int[1];

            // Load the shader source into OpenGL ES
            GLES20.glShaderSource(shader, code);

            // Compile Shader
            GLES20.glCompileShader(shader);

            // Check Compilation Status
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("compileShader", "compile shader err:" + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        return shader;
    }


    //=====================================================
    // Shader Program Initialization
    //=====================================================
    public long createShaders(){

        // Fragment Shader Source Code: converts the Y, U and V textures to RGB
        String YUVfragmentShaderCode = "uniform sampler2D Ytex;\n";
        // Each plane is a luminance texture, so the r channel of a sample is its byte scaled to
        // 0..1; a chroma byte of 128 reads as about 0.5.
        YUVfragmentShaderCode = YUVfragmentShaderCode + "uniform sampler2D Utex;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "uniform sampler2D Vtex;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "precision mediump float;  \n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "varying vec4 VaryingTexCoord0; \n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "vec4 color;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "void main()\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "{\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "float yuv0 = (texture2D(Ytex,VaryingTexCoord0.xy)).r;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "float yuv1 = (texture2D(Utex,VaryingTexCoord0.xy)).r;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "float yuv2 = (texture2D(Vtex,VaryingTexCoord0.xy)).r;\n";

        YUVfragmentShaderCode = YUVfragmentShaderCode + "\n";

        // The -0.5 chroma offset is folded into the constants: 1.4022*(V-0.5) expands to 1.4022*V
        // - 0.7011, green uses 0.3456*0.5 + 0.7145*0.5 = 0.53005, and blue 1.771*0.5 = 0.8855;
        // each channel is then clamped to 0..1.
        YUVfragmentShaderCode = YUVfragmentShaderCode + "color.r = yuv0 + 1.4022 * yuv2 - 0.7011;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "color.r = (color.r < 0.0) ? 0.0 : ((color.r > 1.0) ? 1.0 : color.r);\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "color.g = yuv0 - 0.3456 * yuv1 - 0.7145 * yuv2 + 0.53005;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "color.g = (color.g < 0.0) ? 0.0 : ((color.g > 1.0) ? 1.0 : color.g);\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "color.b = yuv0 + 1.771 * yuv1 - 0.8855;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "color.b = (color.b < 0.0) ? 0.0 : ((color.b > 1.0) ? 1.0 : color.b);\n";

        YUVfragmentShaderCode = YUVfragmentShaderCode + "gl_FragColor = color;\n";
        YUVfragmentShaderCode = YUVfragmentShaderCode + "}\n";

        //===================================
        // Vertex Shader Code
        String YUVvertexShaderCode = "uniform mat4 uMVPMatrix;   \n";
        // Positions are already in clip space, so the vertex shader passes them through and hands
        // the texture coordinate to the fragment stage unchanged.
        YUVvertexShaderCode = YUVvertexShaderCode + "attribute vec4 vPosition;  \n";
        YUVvertexShaderCode = YUVvertexShaderCode + "attribute vec4 myTexCoord; \n";
        YUVvertexShaderCode = YUVvertexShaderCode + "varying vec4 VaryingTexCoord0; \n";
        YUVvertexShaderCode = YUVvertexShaderCode + "void main(){               \n";
        YUVvertexShaderCode = YUVvertexShaderCode + "VaryingTexCoord0 = myTexCoord; \n";
        YUVvertexShaderCode = YUVvertexShaderCode + "gl_Position = vPosition; \n";
        YUVvertexShaderCode = YUVvertexShaderCode + "}  \n";
        int[] param = new int[1];

        // Compile the two Shader
        vertexShader = compileShader(YUVvertexShaderCode,GLES20.GL_VERTEX_SHADER);
        if(vertexShader == 0)
        {
            Log.e("createShaders", "failed when compileShader(vertex)");
        }

        yuvFragmentShader = compileShader(YUVfragmentShaderCode, GLES20.GL_FRAGMENT_SHADER);
        if(yuvFragmentShader == 0)
        {
            Log.e("createShaders","failed when compileShader(fragment)");
        }

        // Create a new program
        programHandle = GLES20.glCreateProgram();

        // Adding a shader to a program
        GLES20.glAttachShader(programHandle, vertexShader);
        GLES20.glAttachShader(programHandle,yuvFragmentShader);

        // Link program
        GLES20.glLinkProgram(programHandle);

        // Check that the shaders have been successfully linked
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, param, 0);
        // On a link failure destroyShaders deletes the program and both shaders and zeroes their
        // handles.
        if(param[0] == 0)
        {
            Log.e("createShaders","link program err:" + GLES20.glGetProgramInfoLog(programHandle));
            destroyShaders();
        }

        // Look up attribute and uniform locations
        texRangeSlot = GLES20.glGetAttribLocation(programHandle, "myTexCoord");
        textureSlot[0] = GLES20.glGetUniformLocation(programHandle, "Ytex");
        textureSlot[1] = GLES20.glGetUniformLocation(programHandle, "Utex");
        textureSlot[2] = GLES20.glGetUniformLocation(programHandle, "Vtex");
        positionSlot = GLES20.glGetAttribLocation(programHandle, "vPosition");



        Log.d("aaaaa", "texRangeSlot: " + texRangeSlot);
        Log.d("aaaaa", "positionSlot: " + positionSlot);
        Log.d("aaaaa", "textureSlot[0]: " + textureSlot[0]);
        Log.d("aaaaa", "textureSlot[1]: " + textureSlot[1]);
        Log.d("aaaaa", "textureSlot[2]: " + textureSlot[2]);

        // Returns 0 whatever the outcome; failures show only in the log.
        return 0;
    }


    /**
     * Detaches and deletes the program, then deletes each shader, zeroing each handle so a
     * repeated call does nothing.
     */
    public long destroyShaders(){
        if(programHandle != 0)
        {
            GLES20.glDetachShader(programHandle,yuvFragmentShader);
            GLES20.glDetachShader(programHandle,vertexShader);
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }

        if(yuvFragmentShader != 0)
        {
            GLES20.glDeleteShader(yuvFragmentShader);
            yuvFragmentShader = 0;
        }

        if(vertexShader != 0)
        {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = 0;
        }
        return 0;
    }

    /**
     * Uploads the three planes and draws one frame. The Y texture is w by h and the U and V
     * textures w>>1 by h>>1; for example, 640x480 gives 320x240 chroma, matching the w*h/4 bytes
     * writeSample stores for each plane. Always returns 0.
     */
    public int draw(ByteBuffer yBuffer,ByteBuffer uBuffer,ByteBuffer vBuffer,int w,int h){

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Clear coloring
        GLES20.glClearColor(0.0f,0.0f,0.0f,1.0f);

        GLES20.glUseProgram(programHandle);
        // Rewinding makes glTexImage2D read from the plane's first byte, since it starts at the
        // buffer's position.
        yBuffer.position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        loadTexture(texture[0],w, h, yBuffer);

        uBuffer.position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        loadTexture(texture[1], w >> 1, h >> 1, uBuffer);

        vBuffer.position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        loadTexture(texture[2], w >> 1, h >> 1, vBuffer);

        // Points each sampler at the unit its plane was bound to above.
        GLES20.glUniform1i(textureSlot[0],0);
        GLES20.glUniform1i(textureSlot[1],1);
        GLES20.glUniform1i(textureSlot[2],2);

        positionBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionSlot);
        // Four floats per vertex (x, y, z, w); stride 0 means tightly packed.
        GLES20.glVertexAttribPointer(positionSlot,4,GLES20.GL_FLOAT,false,0,positionBuffer);

        textCoodBuffer.position(0);
        GLES20.glEnableVertexAttribArray(texRangeSlot);
        GLES20.glVertexAttribPointer(texRangeSlot, 4, GLES20.GL_FLOAT, false, 0,textCoodBuffer);

        // Draw the quad as a triangle strip from the set vertex data
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionSlot);
        GLES20.glDisableVertexAttribArray(texRangeSlot);


        return 0;
    }

    /**
     * Binds the texture to whichever unit the caller made active, sets linear filtering with edge
     * clamping, and reallocates its storage as w by h single-byte luminance texels read from yuv.
     * CLAMP_TO_EDGE with a non-mipmap filter is what OpenGL ES 2.0 requires for sides that are not
     * powers of two, such as 640x480. Always returns 0.
     */
    public int loadTexture(int textureId,int w, int h, Buffer yuv)
    {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        // Loading texture pictures. Rows are packed (the chroma rows of a 100-wide frame are 50
        // bytes), not padded to the default 4-byte alignment.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yuv);

        return 0;

    }

    /**
     * Each array has 16 floats, so 64 bytes are allocated; resetting the position after put lets
     * draw start at the first vertex.
     */
    public int loadVBOs(){

        textCoodBuffer = ByteBuffer.allocateDirect(textCoodBufferData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textCoodBuffer.put(textCoodBufferData).position(0);

        positionBuffer = ByteBuffer.allocateDirect(positionBufferData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        positionBuffer.put(positionBufferData).position(0);

        return 0;
    }

    //=====================================================
    // Draw Surface - Frame Update
    //=====================================================
    @Override
    public void onDrawFrame(GL10 gl){
        // Runs on the GL thread each frame; under the lock shared with writeSample it draws the
        // latest stored frame, or leaves the cleared screen when no frame has been stored yet.
        int w,h;

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized(this)
        {
            if (mWidth != 0 && mHeight != 0 && mYByteBuffer != null && mUByteBuffer != null && mVByteBuffer != null)
            {

                w = mWidth ;

                h = mHeight ;

                // No new frame since the last draw: wait briefly
                if( bNeedSleep )
                {
                    // The sleep happens inside the synchronized block, so writeSample waits for
                    // the lock during these 10 ms.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Marks the stored frame as drawn; the next writeSample clears the flag again.
                bNeedSleep = true;

                draw(mYByteBuffer,mUByteBuffer,mVByteBuffer,w,h);

            }
        }
    }



    /**
     * The quad always spans clip space -1..1, so the frame is stretched to fill the view whatever
     * its aspect ratio.
     */
    @Override
    public void onSurfaceChanged(GL10 unused,int width, int height){
        // Setting the User Draw Area
        GLES20.glViewport(0,0,width,height);

    }

    /**
     * Called on the GL thread when the context is created, before any onDrawFrame; the texture
     * names, program and vertex buffers made here belong to that context, and draw needs all of
     * them.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10,EGLConfig eglConfig){
        //Initialize whole
        GLES20.glClearColor(0.0f,0.0f,0.0f,1.0f);
        GLES20.glGenTextures(3, texture, 0);
        createShaders();
        loadVBOs();
    }
    /**
     * Drops only the position buffer; loadVBOs has to run again before another draw.
     */
    public int unloadVBOs(){
        positionBuffer = null;
        return  0;
    }

    //=====================================================
    // Writesample new frame data
    //=====================================================
    public int writeSample(byte[] data, int w, int h){
        // Expects data in I420 layout of at least w*h*3/2 bytes: the Y plane, then U at offset
        // w*h, then V at w*h*5/4. A shorter array makes put throw IndexOutOfBoundsException.
        // Returns 0 for a zero width or height and 1 once the frame is stored.
        synchronized(this)
        {
            // Check the parameters
            if (w == 0 || h == 0)
            {
                Log.d("writesample", "invalid param");
                return 0;
            }

            // 更新基本参数
            if (w != mWidth || h != mHeight)
            {
                // Buffers are reallocated only when the size changes, so frames of a fixed size
                // reuse them.
                mWidth = w;
                mHeight = h;
                mYByteBuffer = ByteBuffer.allocate(mWidth * mHeight);
                mUByteBuffer = ByteBuffer.allocate(mWidth * mHeight / 4);
                mVByteBuffer = ByteBuffer.allocate(mWidth * mHeight / 4);
                Log.d("writesample", String.format("allocate (%d,%d)", w, h));
            }

            if (mYByteBuffer != null)
            {
                mYByteBuffer.position(0);
                mYByteBuffer.put(data, 0, mWidth * mHeight);
                mYByteBuffer.position(0);// Important,after writing data from 0 add,drawing must also be consistent
            }

            if (mUByteBuffer != null)
            {
                mUByteBuffer.position(0);
                // For 640x480 the U plane starts at 307200 and is 76800 bytes long, and V starts
                // at 384000.
                mUByteBuffer.put(data, mWidth * mHeight, mWidth * mHeight / 4);
                mUByteBuffer.position(0);
            }

            if (mVByteBuffer != null)
            {
                mVByteBuffer.position(0);
                mVByteBuffer.put(data, mWidth * 5 * mHeight / 4, mWidth * mHeight / 4);
                mVByteBuffer.position(0);
            }

            // Tells onDrawFrame a fresh frame is waiting, so it draws without the 10 ms pause.
            bNeedSleep = false;
        }
        return 1;
    }

    /**
     * Crops the bitmap to multiples of 4, for example 1282x721 to 1280x720, so both sides halve
     * exactly for the chroma planes. getYUV recycles the bitmap, so it cannot be used afterwards.
     */
    public void writeBitmap(Bitmap src)
    {
        int ow = src.getWidth();
        int oh = src.getHeight();

        int w = ow - (ow % 4);
        int h = oh - (oh % 4);

        byte[] YUV = getYUV(w, h, src);
        writeSample(YUV, w, h);

    }

    /**
     * Reads the top-left width by height pixels as packed ARGB ints and returns them as an I420
     * array of width*height*3/2 bytes, recycling the bitmap before returning.
     */
    public static byte[] getYUV(int width, int height, Bitmap bitmap){
        int[] pix = new int[width * height];

        bitmap.getPixels(pix,0,width,0,0,width,height);
        byte[] yuv = new byte[width * height * 3 / 2];
        encodeYUV420P(yuv, pix, width, height);
        bitmap.recycle();
        return yuv;
    }

    /**
     * Writes I420 into yuv_dst from row-major ARGB pixels, ignoring alpha; the array must hold
     * width*height*3/2 bytes.
     */
    private static void encodeYUV420P(byte[] yuv_dst, int[] argb, int width, int height){
        // Image Size
        int size = width * height;

        // Start offsets of the Y, U and V planes in the output
        int y = 0;
        int u = size;
        // For a 4x4 image size is 16, so U fills bytes 16..19 and V bytes 20..23.
        int v = size * 5 / 4;

        // Dealing with pixels one by one, some equations are shifted for greater efficiency
        int nIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Extract the 8-bit R, G and B channels
                int R = (argb[nIndex] & 0xFF0000) >> 16;
                int G = (argb[nIndex] & 0xFF00) >> 8;
                int B = (argb[nIndex] & 0xFF) >> 0;

                //According to the conversion relationship of RGB and YUV
                int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                // Integer form scaled by 256: white (255,255,255) gives Y = ((220*255+128)>>8)+16
                // = 235 and black gives 16, so Y stays in 16..235; any gray gives U and V of
                // exactly 128.
                int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Assignment of Y Components
                if (Y < 0) Y = 0;
                if (Y > 255) Y = 255;
                yuv_dst[y++] = (byte) Y;

                // According to the principle of YUV420 sampling, every 2x2 is sampled once for U and V
                if (j % 2 == 0 && i % 2 == 0) {
                    // Only the top-left pixel of each 2x2 block supplies U and V, with no
                    // averaging over its neighbours.
                    if (U < 0) U = 0;
                    if (U > 255) U = 255;
                    yuv_dst[u++] = (byte) U;

                    if (V < 0) V = 0;
                    if (V > 255) V = 255;
                    yuv_dst[v++] = (byte) V;
                }

                nIndex++;
            }
        }
    }

};
