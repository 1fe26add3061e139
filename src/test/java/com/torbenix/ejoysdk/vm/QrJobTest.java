/*
 * Drives the QR scan and show upcalls end to end under Robolectric with native graphics, so ZXing
 * and Bitmap work on real pixels. A scan starts from a VM line sent through MiscJobTest.lua, which
 * starts ScanQrCodeActivity. The test then feeds it one input: a camera preview frame, a picked
 * picture, a close or back press, a missing camera or a denied permission. The JSON the VM gets
 * back is read with answer under the scan's cbid. The shared fields hold the application and the
 * screen built by the last scan, so pick and every test call scan before touching the scanner.
 * SHOW_QRCODE is checked by decoding the dialog's bitmap back to its text.
 */
package com.torbenix.ejoysdk.vm;

import static android.Manifest.permission.CAMERA;
import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.grant.GrantActivity;
import com.torbenix.ejoysdk.scan.base.ScanQrCodeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** QR codes read by the scanner screen (camera or a picked picture) and shown, as VM upcalls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrJobTest {

    /**
     * The application of the started activity; its shadow grants or denies the camera and reports
     * activities started outside the scanner.
     */
    private Application app;
    /**
     * Replaced on every scan call, so clicks and results always go to the latest screen.
     */
    private ScanQrCodeActivity scanner;

    @Before
    public void setUp() throws Exception {
        // Permission and camera info are set before any scan; cancelAndErrorsAnswerTheirCodes
        // removes each in turn to reach the error codes.
        app = MiscJobTest.start().getApplication();
        shadowOf(app).grantPermissions(CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing 0: a back camera
    }

    /**
     * A 160 by 160 matrix in which true cells are dark; callers walk it by one index i, with x = i
     * % 160 and y = i / 160.
     */
    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
    }

    /** Starts a scan as the VM does and brings up the scanner screen; returns the cbid. */
    private String scan() {
        // async_call returns the callback id at once, and the answer arrives later under that id.
        String cbid = lua("async_call QRCODE_SCAN {}");
        // Runs queued main-thread work so the scanner's intent has been started before it is read.
        idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanQrCodeActivity.class.getName(), i.getComponent().getClassName());
        // setup() runs create, start and resume, so the scanner's views exist for findViewById.
        scanner = Robolectric.buildActivity(ScanQrCodeActivity.class, i).setup().get();
        return cbid;
    }

    /** Picks a picture of these bytes with the album button; returns the VM's answer. */
    private String pick(byte[] picture) throws Exception {
        String cbid = scan();
        // The album button starts a picker for a result; its intent is taken from the scanner's
        // shadow and answered below.
        scanner.findViewById(R.id.open_img).performClick();
        Intent p = shadowOf(scanner).getNextStartedActivity();
        // The cbid makes the URI unique per scan, so repeated picks in one test each register
        // their own stream.
        Uri uri = Uri.parse("content://pics/" + cbid);
        shadowOf(scanner.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        // RESULT_OK with the URI as data makes the scanner read the picture and answer the VM.
        shadowOf(scanner).receiveResult(p, Activity.RESULT_OK, new Intent().setData(uri));
        return answer(cbid).toString();
    }

    // Robolectric's MediaStore gives a blank picture: this is the real getBitmap
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            return BitmapFactory.decodeStream(cr.openInputStream(uri));
        }
    }

    @Test
    public void scannerAnswersTheCodeSeenByTheCamera() throws Exception {
        String cbid = scan();
        // The container's first child is the scanning view, and that view's first child is the
        // SurfaceView whose holder Robolectric fakes.
        ViewGroup view = (ViewGroup) ((ViewGroup) scanner.findViewById(R.id.qrcodeViewContainer)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        // Robolectric never creates the surface by itself, so each callback is told by hand; the
        // camera is read from the view only after this.
        for (SurfaceHolder.Callback c : h.getCallbacks()) c.surfaceCreated(h);
        Camera cam = ReflectionHelpers.getField(view, "mCamera");
        Camera.Size s = cam.getParameters().getPreviewSize();
        // A 4:2:0 frame is a full luma plane of width*height bytes plus half as much again; for
        // example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[s.width * s.height * 3 / 2];
        // All 255 makes the luma plane white, so only the code's dark modules are seen.
        Arrays.fill(frame, (byte) 255);
        BitMatrix m = qr("seen");
        // Each dark module becomes a 0 in the luma plane, centred: for a 640x480 preview, module
        // (0,0) lands at row 160 and column 240, which is offset 160*640+240 = 102640.
        for (int i = 0; i < 160 * 160; i++) {
            if (m.get(i % 160, i / 160)) frame[(s.height / 2 - 80 + i / 160) * s.width + s.width / 2 - 80 + i % 160] = 0;
        }
        // Hands the frame to the preview callback the scanner registered, as a real camera would.
        shadowOf(cam).invokePreviewCallback(frame);
        assertEquals("{\"code\":0,\"text\":\"seen\"}", answer(cbid).toString());
        assertTrue(scanner.isFinishing());
    }

    @Test
    @Config(shadows = RealMedia.class)
    public void pickedPictureIsDecoded() throws Exception {
        BitMatrix m = qr("picked");
        int[] px = new int[160 * 160];
        // Dark modules become opaque black 0xFF000000, and light ones -1, which is opaque white
        // 0xFFFFFFFF.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 160, i / 160) ? 0xFF000000 : -1;
        Bitmap b = Bitmap.createBitmap(px, 160, 160, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded picture has exactly these pixels.
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals("{\"code\":0,\"text\":\"picked\"}", pick(png.toByteArray()));
        // Two bytes are no image at all; this case has its own message, apart from a readable
        // picture that holds no code.
        assertEquals("{\"code\":-1,\"msg\":\"Could not read the picked image\"}", pick(new byte[] {1, 2}));
        // reset empties the stream so the next picture is written alone.
        png.reset();
        // A new ARGB_8888 bitmap is all transparent zeros, which is a valid picture with nothing
        // to find.
        Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals("{\"code\":-1,\"msg\":\"No QR code recognised in the picture\"}", pick(png.toByteArray()));
    }

    @Test
    public void cancelAndErrorsAnswerTheirCodes() throws Exception {
        String a = scan();
        scanner.findViewById(R.id.close).performClick();
        // Closing answers code 1 with msg cancel, and the screen finishes.
        assertEquals("{\"code\":1,\"msg\":\"cancel\"}", answer(a).toString());
        assertTrue(scanner.isFinishing());
        String b = scan();
        scanner.onBackPressed();
        // Back press answers the same code 1 as the close button.
        assertEquals(1, answer(b).getInt("code"));
        // With no camera info the scanner still comes up through scan, and the answer is -2.
        ShadowCamera.clearCameraInfo();
        assertEquals(-2, answer(scan()).getInt("code"));
        // With the permission denied, the VM's call opens GrantActivity instead of the scanner.
        shadowOf(app).denyPermissions(CAMERA);
        String d = lua("async_call QRCODE_SCAN {}");
        idle();
        Intent g = shadowOf(app).getNextStartedActivity();
        // -1 is PERMISSION_DENIED, and the request code is taken from the intent's requestCode
        // extra.
        Robolectric.buildActivity(GrantActivity.class, g).setup().get()
                .onRequestPermissionsResult(g.getIntExtra("requestCode", 0), new String[] {CAMERA}, new int[] {-1});
        assertEquals(-3, answer(d).getInt("code"));
        shadowOf(app).getNextStartedActivity(); // the system's permission request; no scanner
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void showQrcodeShowsTheCodePicture() throws Exception {
        lua("invoke SHOW_QRCODE {}"); // nothing to encode: no dialog
        // Asks for a 120-pixel picture of the text shown.
        lua("invoke SHOW_QRCODE {\"text\":\"shown\",\"size\":120}");
        idle();
        // Exactly one dialog also proves that the empty call before it made none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog's content holds a single ImageView whose drawable is the code as a
        // BitmapDrawable.
        Bitmap b = ((BitmapDrawable) ((ImageView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getDrawable()).getBitmap();
        int[] px = new int[120 * 120];
        b.getPixels(px, 0, 120, 0, 0, 120, 120);
        assertEquals(120, b.getWidth());
        // Decoding the pixels with ZXing proves the picture is a readable code of the text without
        // fixing its module layout.
        assertEquals("shown", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, px)))).getText());
    }
}
