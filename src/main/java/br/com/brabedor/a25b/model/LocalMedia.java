/*
 * Describes one playable media item by its position, path and name, and classifies it once, in the
 * constructor, as video, image, PDF or HTML from the name's extension. A name may also be the
 * decimal string of one of three raw video resource ids. Such names count as video, and toString
 * turns them back into their file names. Width, height, frame rate and bitrate start empty and are
 * filled in through setters after construction.
 */
package br.com.brabedor.a25b.model;

import br.com.brabedor.a25b.R;

public class LocalMedia {

    /**
     * toString relies on this order: index 0 answers dVideoResorceLogo, 1 answers
     * vVideoResorceLogo and 2 answers hVideoResorceLogo.
     */
    public static final String[] VIDEO_RESOURCES_NAMES = {"dtotens.mp4","vtotens.mp4","htotens.mp4"};

    public static final String[] VIDEO_EXTENSIONS = {".mp4",".ogg",".avi",".mov"};
    public static final String[] IMAGE_EXTENSIONS = {".png",".jpeg",".jpg"};
    public static final String []  PDF_EXTENSIONS = {".pdf"};
    /**
     * A name containing .xml is what makes isHtml5 return true.
     */
    public static final String []  HTML_EXTENSIONS = {".xml"};    

    /**
     * Raw resource ids are turned into decimal strings so that a name given as a resource id can
     * be matched with equals.
     */
    private static final String dVideoResorceLogo = String.valueOf(R.raw.dtotens);
    private static final String hVideoResorceLogo = String.valueOf(R.raw.htotens);
    private static final String vVideoResorceLogo = String.valueOf(R.raw.vtotens);
    
    private String width = "";
    private String height = "";
    private String fps = "";
    private String bitrate = "";
    private boolean html5 = false;
    private boolean pdf = false;
    private boolean image = false;
    private boolean logoMedia = false;
    private boolean video = false;
    private final Integer index;
    private final String path;
    private final String name;

    public LocalMedia(Integer index,String path, String name, boolean isLogoMedia) {
        this.index = index;
        this.path = path;
        this.name = name;
        // Each flag is tested on its own, so the categories are not forced to be exclusive. name
        // must be non-null, or lastIndexOf throws NullPointerException.
        this.video = this.isExtensionIn(VIDEO_EXTENSIONS,name) || this.isVideoResource(name);
        this.image = this.isExtensionIn(IMAGE_EXTENSIONS,name);
        this.pdf = this.isExtensionIn(PDF_EXTENSIONS,name);
        this.html5 = this.isExtensionIn(HTML_EXTENSIONS,name);
        this.logoMedia = isLogoMedia;
    }

    public boolean isExtensionIn(String[] extensions,String name){
        boolean exist = false;
        for (String ext : extensions){
            // The extension may sit anywhere after the first character. For clip.mp4,
            // lastIndexOf(".mp4") is 4, so it matches. A name that is just .mp4 gives 0, so it
            // does not.
            if(name.lastIndexOf(ext) > 0) {
                return true;
            }
        }
        return exist;
    }

    private boolean isVideoResource(String name){
        return(name.equals(dVideoResorceLogo) || name.equals(vVideoResorceLogo)|| name.equals(hVideoResorceLogo));
    }

    private String getRealResourceName(String name){
        if(name.equals(dVideoResorceLogo))  return VIDEO_RESOURCES_NAMES [0];
        if(name.equals(vVideoResorceLogo))  return VIDEO_RESOURCES_NAMES [1];
        if(name.equals(hVideoResorceLogo))  return VIDEO_RESOURCES_NAMES [2];
        // Any name that is not one of the three resource ids comes back unchanged.
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public Integer getIndex() {
        return index;
    }

    public boolean isLogoMedia() {
        return logoMedia;
    }

    public boolean isImage() {
        return image;
    }

    public boolean isPdf() {
        return pdf;
    }

    public boolean isHtml5() {
        return html5;
    }

    public boolean isVideo() {
        return video;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getFps() {
        return fps;
    }

    public void setFps(String fps) {
        this.fps = fps;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        if(isVideoResource(this.name))  return getRealResourceName(this.name);
        return this.name;
    }
}
