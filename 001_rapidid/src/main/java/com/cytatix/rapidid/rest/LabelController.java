/*
 * Serves the label endpoints: it issues random 12-character identifiers to licensed users, renders
 * label images as PNG files under the rpc.printtmp.location directory, and sends them to the
 * injected Printer. Template T1 renders a Code 128 barcode, while T2 and T3 render a QR code with
 * two text lines beside it. Preview and print both go through generateImage, whose sizes depend on
 * the printer's current tape width. For T2/T3, print also calls generateQR, which rewrites the
 * same <barcode>.png path that generateImage writes. Every file name comes from getImagePath,
 * which keeps it inside the temp directory.
 */
package com.cytatix.rapidid.rest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cytatix.rapidid.mpprinter.Printer;
import com.cytatix.rapidid.util.CurrentLicense;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**  LabelController is Rest Controller class where all label related endpoint are implemented.
 */
@RestController
@RequestMapping("/api")
public class LabelController {
    private static final Logger logger = LoggerFactory.getLogger(PrinterController.class);
    private final String endPoint = "/labels";
    /**
     * Alphabet for generateIdentifier, which indexes it with values from SecureRandom.nextInt(64).
     */
    public static  String  BARCODE_CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.~";
    private final String BARCODE_TYPE_M = "M";
    private final String BARCODE_TYPE_R = "R";
    private final String TEMPLATE_1 = "T1";
    private final String TEMPLATE_2 = "T2";
    private final String TEMPLATE_3 = "T3";

    /**
     * Tape widths compared against Printer.getTapeWidth(). In the T1 paths any width other than
     * 240 or 180 falls to the half-inch layout.
     */
    private final int ONE_INCH_TAPE = 240;
    private final int THREE_FOURTH_INCH_TAPE = 180;
    private final int HALF_INCH_TAPE = 120;

    /**
     * Only these template codes are accepted. Preview and print answer 400 for any other value,
     * because generateImage treats every non-T1 value as a QR template.
     */
    private final List<String> templates = Arrays.asList(TEMPLATE_1,TEMPLATE_2,TEMPLATE_3);
    /**
     * Directory for all generated PNGs; getImagePath resolves every file name inside it.
     */
    @Value("${rpc.printtmp.location}")
    private String printTmp;
    /**
     * Requested Code 128 width in pixels for T1; the height is chosen per tape by
     * getT1BarcodeHeight.
     */
    private int t1_barcode_width = 144;
    private int t1_barcode_height = 80;
    /**
     * Shared printer state: its name gates printing, and its tape width picks every image and
     * print size.
     */
    private final Printer printer;

    protected LabelController(Printer printer){
        this.printer = printer;
    }

    /**
     * This method gets the unique identifier for labels.
     * @return unique identifier.
     */
    @PutMapping("/labels/identifier")
    public ResponseEntity<?> generateIdentifier() {
        // Identifiers are issued only with an active, unexpired license; otherwise the reply is
        // 403 with an empty body.
        if (!CurrentLicense.isLicenseActive() || CurrentLicense.isExpiredLicense()) {
            return new ResponseEntity<>("",HttpStatus.FORBIDDEN);
        }
        SecureRandom sr = new SecureRandom();
        StringBuilder id = new StringBuilder();
        // Twelve independent SecureRandom draws, each mapping an index to one character; for
        // example index 0 gives 'A' and 26 gives 'a'.
        for (int i = 0; i < 12; i++) {
            int index = sr.nextInt(64);
            id.append(BARCODE_CHARSET.charAt(index));
        }
        // Wrapped in BarcodeIdentifier so the JSON body is an object with a value field rather
        // than a bare string.
        BarcodeIdentifier bcId = new BarcodeIdentifier(id.toString());
        return ResponseEntity.ok(bcId);
    }

    /**
     * This generates the label preview image on UI to user.
     * @param labelsParam
     * @return
     */
    @PostMapping("/labels/preview")
    public ResponseEntity<?> generatePreview(@RequestBody LabelsParam labelsParam) {
        if(!templates.contains(labelsParam.getTemplate())) {
            return new ResponseEntity<>("",HttpStatus.BAD_REQUEST);
        }
        String imageName = null;
        try {
            // An IOException raised when getImagePath rejects the barcode also ends up here,
            // giving 500.
            imageName = generateImage(labelsParam,"preview");
        } catch (WriterException | IOException e) {
            return new ResponseEntity<>("",HttpStatus.INTERNAL_SERVER_ERROR);
        }
        if(imageName == null) {
            return new ResponseEntity<>("",HttpStatus.INTERNAL_SERVER_ERROR);
        }
        File file = new File(imageName);
        byte[] fileContent = null;
        try {
            fileContent = Files.readAllBytes(file.toPath());
            // The PNG is returned inline as Base64 in the preview field of the echoed request
            // body.
            String encodedString = Base64.getEncoder().encodeToString(fileContent);
            labelsParam.setPreview(encodedString);
        } catch (IOException e) {
            return new ResponseEntity<>(labelsParam,HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // For T2/T3 the composite -qrcode.png file is deleted once encoded; for T1 the returned
        // -barcode.png file stays on disk.
        if(!labelsParam.getTemplate().equals(TEMPLATE_1)) {
            file.delete();
        }
        return new ResponseEntity<>(labelsParam,HttpStatus.OK);
    }

    /**
     * This to send the label barcodes/texts to Printer and Print the given data.
     * @param labelsParam
     * @return
     * @throws WriterException
     * @throws IOException
     */
    @PostMapping("/labels/print")
    public ResponseEntity<?> print(@RequestBody LabelsParam labelsParam) throws WriterException, IOException {
        // A printer must have been chosen first; its name is the only printer state checked here.
        if(printer.getPrinterName() == null || printer.getPrinterName().isEmpty()){
            return new ResponseEntity<>("Please select a printer", HttpStatus.BAD_REQUEST);
        }
        if(!templates.contains(labelsParam.getTemplate())) {
            return new ResponseEntity<>("",HttpStatus.BAD_REQUEST);
        }
        // For T1 this is the plain barcode PNG, because the action is "print". For T2/T3 the
        // returned composite is not used: the branches below print the separate QR file from
        // generateQR.
        String imgName = generateImage(labelsParam,"print");
        if(labelsParam.getTemplate().equals(TEMPLATE_1)) {
            // Types A, B, C, X and Y are printed 80 wide and every other type 120 wide. In both
            // cases the height is 80, 60 or 40 for 1-inch, 3/4-inch and any other tape, matching
            // getT1BarcodeHeight.
            List<String> reprint = Arrays.asList("A","B","C","X","Y");
            if (reprint.contains(labelsParam.getType())) {
                logger.info("Printing a barcode with type {}", labelsParam.getType());
                if(printer.getTapeWidth() == ONE_INCH_TAPE){
                    printer.printBarcode(imgName, 0, 0, 80, 80, labelsParam.getType());
                } else if(printer.getTapeWidth() == THREE_FOURTH_INCH_TAPE){
                    printer.printBarcode(imgName, 0, 0, 80, 60, labelsParam.getType());
                } else {
                    printer.printBarcode(imgName, 0, 0, 80, 40, labelsParam.getType());
                }
            } else {
                logger.info("Printing a barcode with type {}", labelsParam.getType());
                if(printer.getTapeWidth() == ONE_INCH_TAPE){
                    printer.printBarcode(imgName, 0, 0, 120, 80, labelsParam.getType());
                } else if(printer.getTapeWidth() == THREE_FOURTH_INCH_TAPE){
                    printer.printBarcode(imgName, 0, 0, 120, 60, labelsParam.getType());
                } else {
                    printer.printBarcode(imgName, 0, 0, 120, 40, labelsParam.getType());
                }
            }

        } else if(labelsParam.getTemplate().equals(TEMPLATE_3)){
            logger.info("Printing a QR Code with template {}", labelsParam.getTemplate());
            // Text must hold at least two entries; the first two are handed to the printer as the
            // two label lines.
            List<String> text = labelsParam.getText();
            String t1 = text.get(0);
            String t2 = text.get(1);
            // generateQR rewrites <barcode>.png as a 90x90 QR for T3 and returns its path.
            printer.printT3(generateQR(labelsParam),0,0, t1, t2);
        } else {
            logger.info("Printing a QR Code with template {}", labelsParam.getTemplate());
            List<String> text = labelsParam.getText();
            String t1 = text.get(0);
            String t2 = text.get(1);
            // T2 is printed with a 60x60 QR from generateQR, whatever the tape width.
            printer.printT2(generateQR(labelsParam),0,0,t1,t2);
        }
        return ResponseEntity.ok().build();
    }

     /**
      * Maps 240 to 80, 180 to 60 and any other tape width to 40. Barcode encoding and the preview
      * canvas both use it, so their heights match.
      */
     private int getT1BarcodeHeight(){
        if(printer.getTapeWidth() == ONE_INCH_TAPE){
            return 80;
        } else if(printer.getTapeWidth() == THREE_FOURTH_INCH_TAPE){
            return 60;
        } else {
            return 40;
        }
     }
    /**
     * This method generates QR Code Image for Template2 and Template3 and Barcode Image which has to be
     * printed.
     * @param labelsParam
     * @return
     * @throws WriterException
     * @throws IOException
     */
    public String generateImage(LabelsParam labelsParam, String action) throws WriterException, IOException {
        File output = null;
        // Returns an absolute PNG path: T1 print gives the raw <barcode>.png, T1 preview gives
        // <barcode>-barcode.png, and T2/T3 give <barcode>-qrcode.png whatever the action.
        if(labelsParam.getTemplate().equals(TEMPLATE_1)){
            Code128Writer barcodeWriter = new Code128Writer();
            Path path = getImagePath(labelsParam.getBarcode());
            // ZXing makes the matrix at least 144 wide and the tape height tall, so
            // image.getWidth() below is the width actually rendered.
            BitMatrix bitMatrix = barcodeWriter.encode(labelsParam.getBarcode(), BarcodeFormat.CODE_128, t1_barcode_width, getT1BarcodeHeight());
            MatrixToImageWriter.writeToPath(bitMatrix, "png", path);
            File input = new File(path.toString());
            BufferedImage image = ImageIO.read(input);
            if(action.equals("preview")) {
                logger.info("Generating image for preview with template {}", labelsParam.getTemplate());
                // The canvas is 15 pixels wider than the barcode to hold the type text; on 1-inch
                // tape with a 144-pixel barcode it is 159x80.
                BufferedImage newImage = new BufferedImage(image.getWidth() + 15 , getT1BarcodeHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = newImage.createGraphics();
                g2d.drawImage(image, 0, 0, null);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2d.setColor(Color.BLACK);
                g2d.setBackground(Color.WHITE);
                g2d.setFont(new Font("Courier New", Font.BOLD, 20));
                if(printer.getTapeWidth() == ONE_INCH_TAPE){
                    // Whitens the strip to the right of the barcode, then draws the type twice,
                    // near the top and near the bottom. The baselines are 28/68, 22/52 or 16/37
                    // for canvas heights 80, 60 and 40.
                    g2d.clearRect(image.getWidth(), 0, image.getWidth() + 15, 80);
                    g2d.drawString(labelsParam.getType(), image.getWidth(), 28);
                    g2d.drawString(labelsParam.getType(), image.getWidth(), 68);
                } else if(printer.getTapeWidth() == THREE_FOURTH_INCH_TAPE){
                    g2d.clearRect(image.getWidth(), 0, image.getWidth() + 15, 60);
                    g2d.drawString(labelsParam.getType(), image.getWidth(), 22);
                    g2d.drawString(labelsParam.getType(), image.getWidth(), 52);
                } else {
                    g2d.clearRect(image.getWidth(), 0, image.getWidth() + 15, 40);
                    g2d.drawString(labelsParam.getType(), image.getWidth(), 16);
                    g2d.drawString(labelsParam.getType(), image.getWidth(), 37);
                }
                g2d.dispose();
                // The derived name keeps the raw barcode at <barcode>.png next to this composite.
                output = new File(path.toString().replace(".png", "-barcode.png"));
                ImageIO.write(newImage, "png", output);
                return output.getAbsolutePath();
            } else {
                return input.getAbsolutePath();
            }
        } else {
            StringBuilder stringBuilder = new StringBuilder(labelsParam.getBarcode());
            String barcode = stringBuilder.toString();
            BitMatrix qrCode = null;
            // At least two text entries are needed; only the first two are drawn.
            List<String> text = labelsParam.getText();
            String t1 = text.get(0);
            String t2 = text.get(1);
            int tapeWidth = printer.getTapeWidth();
            // Font, QR matrix and text baselines all come from the template and tape width.
            ImageDetails imgDetails = getImageDetails(labelsParam.getTemplate(), tapeWidth, barcode);
            qrCode = imgDetails.getQrCode();

            int width1 = getTextWidth(t1, imgDetails.getFont());
            int width2 = getTextWidth(t2, imgDetails.getFont());
            int txtWidth = Math.max(width1, width2);
            int imgWidth = qrCode.getWidth()+txtWidth+10;
            BufferedImage newImage = new BufferedImage(imgWidth, qrCode.getHeight(), BufferedImage.TYPE_INT_RGB);
            Path path = getImagePath(labelsParam.getBarcode());
            // The QR is written to <barcode>.png and read back so it can be drawn onto the RGB
            // canvas.
            MatrixToImageWriter.writeToPath(qrCode, "png", path);
            File input = new File(path.toString());
            BufferedImage image = ImageIO.read(input);
            Graphics2D g2d = newImage.createGraphics();
            g2d.drawImage(image, 0, 0, null);
            g2d.setFont(imgDetails.getFont());
            g2d.setColor(Color.BLACK);
            g2d.setBackground(Color.WHITE);
            // Whitens everything right of the QR, since a new TYPE_INT_RGB image starts black.
            g2d.clearRect(qrCode.getWidth(), 0, imgWidth, qrCode.getHeight());
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Both lines start at the QR's right edge; y1 and y2 are the baselines chosen by
            // getImageDetails.
            g2d.drawString(t1,qrCode.getWidth(),imgDetails.getY1());
            g2d.drawString(t2,qrCode.getWidth(),imgDetails.getY2());
            g2d.dispose();
            output = new File(path.toString().replace(".png", "-qrcode.png"));
            ImageIO.write(newImage, "png", output);
            return output.getAbsolutePath();
        }
    }

    /**
     * T3 on 1-inch tape gets the largest layout: a 90-pixel QR with 16-point bold text. Otherwise
     * T2 and T3 share sizes: 180 gives 60 px with 12 pt, 120 gives 40 px with 10 pt, and 90 gives
     * 30 px with 8 pt. T2 on 1-inch tape uses the 180 layout. Any other width leaves the font null
     * and the baselines and height at 0.
     */
    private ImageDetails getImageDetails(String template, int tapeWidth, String barcode) throws WriterException {
        ImageDetails imgDetails = new ImageDetails();
        Font font = null;
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix qrCode = null;
        int height = 0;
        if(template.equals(TEMPLATE_3)) {
            if (tapeWidth == ONE_INCH_TAPE) {
                font = new Font("Arial", Font.BOLD, 16);
                height = 90;
                imgDetails.setY1(30);imgDetails.setY2(72);
            } else if (tapeWidth == THREE_FOURTH_INCH_TAPE) {
                font = new Font("Arial", Font.PLAIN, 12);
                height = 60;
                imgDetails.setY1(22);imgDetails.setY2(46);
            } else if (tapeWidth == HALF_INCH_TAPE) {
                height = 40;
                font = new Font("Arial", Font.PLAIN, 10);
                imgDetails.setY1(17);imgDetails.setY2(29);
            } else if (tapeWidth == 90) {
                height = 30;
                font = new Font("Arial", Font.PLAIN, 8);
                imgDetails.setY1(13);imgDetails.setY2(23);
            }
        } else {
            if (tapeWidth == ONE_INCH_TAPE) {
                font = new Font("Arial", Font.PLAIN, 12);
                height = 60;
                imgDetails.setY1(22);imgDetails.setY2(46);
            } else if (tapeWidth == THREE_FOURTH_INCH_TAPE) {
                font = new Font("Arial", Font.PLAIN, 12);
                height = 60;
                imgDetails.setY1(22);imgDetails.setY2(46);
            } else if (tapeWidth == HALF_INCH_TAPE) {
                height = 40;
                font = new Font("Arial", Font.PLAIN, 10);
                imgDetails.setY1(17);imgDetails.setY2(29);
            } else if (tapeWidth == 90) {
                height = 30;
                font = new Font("Arial", Font.PLAIN, 8);
                imgDetails.setY1(13);imgDetails.setY2(23);
            }
        }
        // Square QR at the chosen pixel size; ZXing returns a larger matrix when the code plus
        // quiet zone needs more pixels.
        qrCode = qrCodeWriter.encode(barcode, BarcodeFormat.QR_CODE, height, height);
        imgDetails.setQrCode(qrCode);
        imgDetails.setFont(font);
        return imgDetails;
    }

    /**
     * generateQR : This method used to generate the QR Code for template 2 and 3.
     * @param labelsParam
     * @return String image path (which contain the generated qr code)
     * @throws WriterException
     * @throws IOException
     */
    public String generateQR(LabelsParam labelsParam) throws WriterException, IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        String barcode = labelsParam.getBarcode();
        Path path = getImagePath(labelsParam.getBarcode());
        BitMatrix qrCode;
        // T3 gets 90x90 and T2 60x60 regardless of tape width. The matrix overwrites
        // <barcode>.png, and the path is returned as built, not made absolute.
        if(labelsParam.getTemplate().equals(TEMPLATE_3)){
            qrCode = qrCodeWriter.encode(barcode, BarcodeFormat.QR_CODE, 90, 90);
        } else {
            qrCode = qrCodeWriter.encode(barcode, BarcodeFormat.QR_CODE, 60, 60);
        }
        MatrixToImageWriter.writeToPath(qrCode, "png", path);
        return path.toString();
    }

    private Path getImagePath(String barcode) throws IOException {
        // Builds <printTmp>/<barcode>.png and compares normalized absolute forms. A barcode such
        // as ../x resolves outside the base directory, so it is rejected with IOException.
        Path path = FileSystems.getDefault().getPath(printTmp, barcode + ".png");
        Path base = FileSystems.getDefault().getPath(printTmp).toAbsolutePath().normalize();
        if (!path.toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("Invalid barcode value");
        }
        return path;
    }


    /**
     * getTextWidth : This method calculates the length of the given text in the given font style.
     * @param text
     * @param font
     * @return text width
     */
    private int getTextWidth(String text, Font font) {
        // Create a BufferedImage object with a dummy size
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // Create a Graphics2D object from the BufferedImage object
        Graphics2D g = img.createGraphics();
        // Set the font of the Graphics2D object
        g.setFont(font);
        // Use the FontMetrics class to retrieve the width of the string
        FontMetrics metrics = g.getFontMetrics();
        // Width in pixels of the text in the given font, used to size the QR label canvas.
        int width = metrics.stringWidth(text);
        g.dispose();
        return width;
    }

    /**
     * This holds barcode identifier property using getters and setters methods.
     */
    public static class BarcodeIdentifier {
        private String value;

        public BarcodeIdentifier(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
    /**
     * This holds Label attributes with getters and setters methods.
     */
    public static class LabelsParam{
        private String jobId;
        /**
         * Content encoded into the barcode or QR, and also the file name stem under printTmp.
         */
        private String barcode;
        /**
         * Text drawn beside a T1 preview barcode and passed to printBarcode; A, B, C, X and Y get
         * the narrower print width.
         */
        private String type;
        private String template;
        /**
         * Label lines for T2/T3; the code reads the first two and needs at least two.
         */
        private List<String> text;
        /**
         * Overwritten by generatePreview with the Base64 PNG.
         */
        private  String preview;

        public String getJobId() {
            return jobId;
        }
        public void setJobId(String jobId) {
            this.jobId = jobId;
        }
        public String getBarcode() {
            return barcode;
        }
        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }
        public String getType() {
            return type;
        }
        public void setType(String type) {
            this.type = type;
        }
        public String getTemplate() {
            return template;
        }
        public void setTemplate(String template) {
            this.template = template;
        }
        public List<String> getText() {
            return text;
        }
        public void setText(List<String> text) {
            this.text = text;
        }
        public String getPreview() {
            return preview;
        }
        public void setPreview(String preview) {
            this.preview = preview;
        }
    }

    /**
     * Bundles the layout chosen by getImageDetails: the font, the encoded QR matrix and the
     * baselines y1 and y2 of the two text lines.
     */
    private static class ImageDetails{
        Font font;
        BitMatrix qrCode;
        int y1;
        int y2;

        public Font getFont() {
            return font;
        }
        public void setFont(Font font) {
            this.font = font;
        }
        public BitMatrix getQrCode() {
            return qrCode;
        }
        public void setQrCode(BitMatrix qrCode) {
            this.qrCode = qrCode;
        }

        public int getY1() {
            return y1;
        }

        public void setY1(int y1) {
            this.y1 = y1;
        }

        public int getY2() {
            return y2;
        }

        public void setY2(int y2) {
            this.y2 = y2;
        }
    }

}
