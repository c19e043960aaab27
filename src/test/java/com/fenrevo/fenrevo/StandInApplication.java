package com.fenrevo.fenrevo;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.memory.BitmapPoolType;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.platform.PlatformDecoderOptions;
import com.google.android.gms.maps.standin.MapRendererStandIn;
import com.google.firebase.firestore.FirestoreSeed;

import java.io.FileInputStream;
import java.io.InputStream;

import standin.api.ApiStandIn;

/**
 * The app as the start and the tests run it (robolectric.properties names it): the real
 * Application, with the stand-ins of stubs/ brought up first — the API server, to which every HTTP
 * request of the JVM goes, a fresh Firestore seeded from stubs/seed/firestore.json, and the map
 * renderer's factories. The image pipeline is set up for the JVM before the app's own set-up, which
 * then keeps it: Java memory and transcoding in place of native code, and decoded bitmaps not
 * reused in place (the host's bitmaps are new ones each decode).
 */
public class StandInApplication extends UalabeeApplication {

    @Override
    public void onCreate() {
        try {
            ApiStandIn.routeAllHttpHere();
            FirestoreSeed.reset();
            try (InputStream seed = new FileInputStream("stubs/seed/firestore.json")) {
                FirestoreSeed.load(seed);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins of stubs/ did not start", e);
        }
        MapRendererStandIn.install();
        ImagePipelineConfig.Builder images = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setPoolFactory(new PoolFactory(PoolConfig.newBuilder().setBitmapPoolType(BitmapPoolType.DUMMY).build()));
        images.experiment().setNativeCodeDisabled(true).setPlatformDecoderOptions(new PlatformDecoderOptions(true, true));
        Fresco.initialize(this, images.build());
        ImagePipelineFactory.forceSingleInstance();
        super.onCreate();
    }
}
