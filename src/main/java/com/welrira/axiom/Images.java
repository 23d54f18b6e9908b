/*
 * Loads the application's pictures from the classpath and keeps them in public static fields that
 * the rest of the program reads directly. A single method, loadImages, fills everything in three
 * ordered phases: it turns each resource name into an AWT Image, derives two smaller images by
 * scaling, and then wraps most Images in Swing ImageIcons. Every field is null until loadImages
 * has run, so it must be called before any screen reads a field. The icon phase depends on the
 * Image fields already being set.
 */
package com.welrira.axiom;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * A holder of shared static state with no instance members; callers use the class name directly.
 * The fields are not final so that loadImages can assign them after class loading, and nothing
 * here stops later code from reassigning or nulling them, so every reader sees whatever was stored
 * last.
 */
public class Images {

    //create the images.
    public static Image splashAxiomBrandsImage;
    /**
     * The splash images are loaded as plain Images but get no ImageIcon counterpart in loadImages,
     * so code that shows them has to draw the Image itself. All three variants are loaded on every
     * call, whichever one is later used.
     */
    public static Image splashAxiomReserveImage;
    public static Image splashAkerImage;
    public static Image titleAxiomBrandsImage;
    /**
     * Like the other title images, each of these is wrapped in an ImageIcon of the matching name
     * in the last phase of loadImages.
     */
    public static Image titleAxiomReserveImage;
    public static Image titleAkerImage;
    public static Image companyLogoImage;
    public static Image applicationLogoImage;
    /**
     * Read from applicationIcon.gif; besides being used as a plain Image, it is the source that
     * smallAboutImage is scaled from.
     */
    public static Image iconImage;
    /**
     * These two are loaded the same way as iconImage but are neither scaled nor wrapped in an
     * ImageIcon.
     */
    public static Image iconReserveImage;
    public static Image iconAkerImage;
    public static Image helpAboutImage;
    /**
     * Not read from a file: loadImages derives it from iconImage as a 15 by 15 scaled copy.
     */
    public static Image smallAboutImage;
    public static Image setupTitleImage;
    public static Image closeImage;
    public static Image clearImage;
    public static Image clearFilterImage;
    public static Image findImage;
    /**
     * Not read from a file: loadImages derives it from findImage as a 12 by 12 scaled copy.
     */
    public static Image smallFindImage;
    public static Image saveImage;
    public static Image printImage;
    public static Image previewImage;
    public static Image addImage;
    public static Image deleteImage;
    /**
     * Read from contents.gif; this one Image backs two different icon fields, contentsIcon and
     * helpContentsIcon.
     */
    public static Image helpContentsImage;
    public static Image screenHelpImage;
    public static Image excelImage;
    public static Image csvImage;
    public static Image backImage;
    public static Image forwardImage;
    /**
     * Read from ok.gif, so the file name differs from the field's stem.
     */
    public static Image okayImage;
    public static Image cancelImage;
    /**
     * Read from menu.gif rather than a file named after the field, so renaming that resource
     * affects this field.
     */
    public static Image tabImage;
    public static Image moreImage;
    public static Image selectImage;
    public static Image modifyImage;
    /**
     * Read from word.gif.
     */
    public static Image wordLogoImage;
    public static Image emailImage;
    public static Image faxImage;
    public static Image openImage;
    public static Image notesImage;
    public static Image webImage;
    public static Image openHelpTopicsImage;
    public static Image closedHelpTopicsImage;
    public static Image helpTopicImage;
    public static Image licenseImage;
    public static Image blankImage;
    public static Image searchImage;
    public static Image upImage;
    public static Image downImage;
    public static Image firstImage;
    public static Image lastImage;
    public static Image previousImage;
    public static Image nextImage;
    public static Image goImage;
    public static Image chartImage;
    /**
     * Read from the all-lowercase viewfullscreen.gif; lookups inside a jar match names
     * case-sensitively, so the spelling of the resource must be kept exactly.
     */
    public static Image viewFullScreenImage;
    public static Image databaseImage;
    public static Image boldImage;
    public static Image italicImage;
    public static Image underlineImage;
    public static Image subscriptImage;
    public static Image superscriptImage;
    /**
     * Three indicator images that are kept together; each one gets its own icon later.
     */
    public static Image onLightGreenImage;
    public static Image onLightRedImage;
    public static Image offLightImage;
    public static Image cutImage;
    public static Image copyImage;
    public static Image pasteImage;
    public static Image checkedImage;
    public static Image uncheckedImage;
    public static Image folderOpenImage;
    public static Image folderClosedImage;
    /**
     * The only small image in this group that is a JPEG; its resource is calendar.jpg.
     */
    public static Image calendarImage;
    public static Image infoImage;
    public static Image emailReplyImage;
    public static Image emailReplyAllImage;
    public static Image emailForwardImage;
    /**
     * The menu images are PNG files, unlike most of the toolbar images, which are GIFs; Toolkit
     * decodes GIF, JPEG and PNG through the same getImage call.
     */
    public static Image fileMenuImage;
    public static Image editMenuImage;
    public static Image viewMenuImage;
    public static Image setupMenuImage;
    public static Image suppliersMenuImage;
    public static Image transportMenuImage;
    public static Image warehouseMenuImage;
    public static Image customersMenuImage;
    /**
     * Read from POSMenu.png, whose upper-case prefix differs from the field name.
     */
    public static Image posMenuImage;
    public static Image reportsMenuImage;
    public static Image tasksMenuImage;
    public static Image helpMenuImage;
    public static Image undoImage;

    //now create the ImageIcons
    public static ImageIcon titleAxiomBrandsIcon;
    /**
     * Icon fields. Each one except contentsIcon wraps the Image field with the same stem, and each
     * stays null until the last phase of loadImages.
     */
    public static ImageIcon titleAxiomReserveIcon;
    public static ImageIcon titleAkerIcon;
    public static ImageIcon companyLogoIcon;
    public static ImageIcon applicationLogoIcon;
    public static ImageIcon helpAboutIcon;
    /**
     * Wraps the derived 15 by 15 image, not a file, so its size is fixed by the scaling call in
     * loadImages.
     */
    public static ImageIcon smallAboutIcon;
    public static ImageIcon setupTitleIcon;
    /**
     * Built from helpContentsImage, the same Image as helpContentsIcon; the two are separate
     * ImageIcon objects showing one picture.
     */
    public static ImageIcon contentsIcon;
    public static ImageIcon closeIcon;
    public static ImageIcon backIcon;
    public static ImageIcon forwardIcon;
    public static ImageIcon okayIcon;
    public static ImageIcon cancelIcon;
    public static ImageIcon tabIcon;
    public static ImageIcon moreIcon;
    public static ImageIcon clearIcon;
    public static ImageIcon clearFilterIcon;
    public static ImageIcon findIcon;
    /**
     * Wraps the derived 12 by 12 copy of findImage.
     */
    public static ImageIcon smallFindIcon;
    public static ImageIcon saveIcon;
    public static ImageIcon addIcon;
    public static ImageIcon deleteIcon;
    public static ImageIcon helpContentsIcon;
    public static ImageIcon screenHelpIcon;
    public static ImageIcon printIcon;
    public static ImageIcon previewIcon;
    public static ImageIcon selectIcon;
    public static ImageIcon modifyIcon;
    public static ImageIcon wordLogoIcon;
    public static ImageIcon excelIcon;
    public static ImageIcon csvIcon;
    public static ImageIcon emailIcon;
    public static ImageIcon faxIcon;
    public static ImageIcon openIcon;
    public static ImageIcon notesIcon;
    public static ImageIcon webIcon;
    public static ImageIcon openHelpTopicsIcon;
    public static ImageIcon closedHelpTopicsIcon;
    public static ImageIcon helpTopicIcon;
    public static ImageIcon licenseIcon;
    public static ImageIcon blankIcon;
    public static ImageIcon searchIcon;
    public static ImageIcon upIcon;
    public static ImageIcon downIcon;
    public static ImageIcon firstIcon;
    public static ImageIcon lastIcon;
    public static ImageIcon previousIcon;
    public static ImageIcon nextIcon;
    public static ImageIcon goIcon;
    public static ImageIcon chartIcon;
    public static ImageIcon viewFullScreenIcon;
    public static ImageIcon databaseIcon;
    public static ImageIcon boldIcon;
    public static ImageIcon italicIcon;
    public static ImageIcon underlineIcon;
    public static ImageIcon subscriptIcon;
    public static ImageIcon superscriptIcon;
    public static ImageIcon onLightGreenIcon;
    public static ImageIcon onLightRedIcon;
    public static ImageIcon offLightIcon;
    public static ImageIcon cutIcon;
    public static ImageIcon copyIcon;
    public static ImageIcon pasteIcon;
    public static ImageIcon checkedIcon;
    public static ImageIcon uncheckedIcon;
    public static ImageIcon folderOpenIcon;
    public static ImageIcon folderClosedIcon;
    public static ImageIcon calendarIcon;
    public static ImageIcon infoIcon;
    public static ImageIcon emailReplyIcon;
    public static ImageIcon emailReplyAllIcon;
    public static ImageIcon emailForwardIcon;
    public static ImageIcon fileMenuIcon;
    public static ImageIcon editMenuIcon;
    public static ImageIcon viewMenuIcon;
    public static ImageIcon setupMenuIcon;
    public static ImageIcon suppliersMenuIcon;
    public static ImageIcon transportMenuIcon;
    public static ImageIcon warehouseMenuIcon;
    public static ImageIcon customersMenuIcon;
    public static ImageIcon posMenuIcon;
    public static ImageIcon reportsMenuIcon;
    public static ImageIcon tasksMenuIcon;
    public static ImageIcon helpMenuIcon;
    /**
     * The last icon assigned by loadImages; once it is set, every icon field above has also been
     * set during that call.
     */
    public static ImageIcon undoIcon;

    //now load the actual images
    public static void loadImages() {
        // Loads every image from the classpath, then wraps most of them in ImageIcons. Each name
        // has no leading slash, so getResource resolves it relative to this class's package:
        // "Images/close.gif" is looked up as com/welrira/axiom/Images/close.gif. getResource
        // returns null for a name it cannot find. Toolkit.getImage only starts loading, and it may
        // return the same Image for repeated requests of one URL, so a second call reassigns the
        // fields without necessarily reading the files again.
        URL splashAxiomBrandsURL = Images.class.getResource("Images/splashAxiomBrands.jpg");
        // The three splash resources are JPEGs and are loaded here only as Images; no ImageIcon is
        // built from them below.
        splashAxiomBrandsImage = Toolkit.getDefaultToolkit().getImage(splashAxiomBrandsURL);

        URL splashAxiomReserveURL = Images.class.getResource("Images/splashAxiomReserve.jpg");
        splashAxiomReserveImage = Toolkit.getDefaultToolkit().getImage(splashAxiomReserveURL);

        URL splashAkerURL = Images.class.getResource("Images/splashAker.jpg");
        splashAkerImage = Toolkit.getDefaultToolkit().getImage(splashAkerURL);

        URL titleAxiomBrandsURL = Images.class.getResource("Images/titleAxiomBrands.jpg");
        titleAxiomBrandsImage = Toolkit.getDefaultToolkit().getImage(titleAxiomBrandsURL);

        URL titleAxiomReserveURL = Images.class.getResource("Images/titleAxiomReserve.jpg");
        titleAxiomReserveImage = Toolkit.getDefaultToolkit().getImage(titleAxiomReserveURL);

        URL titleAkerURL = Images.class.getResource("Images/titleAker.jpg");
        titleAkerImage = Toolkit.getDefaultToolkit().getImage(titleAkerURL);

        URL companyLogoURL = Images.class.getResource("Images/companyLogo.jpg");
        companyLogoImage = Toolkit.getDefaultToolkit().getImage(companyLogoURL);

        URL applicationLogoURL = Images.class.getResource("Images/applicationLogo.gif");
        applicationLogoImage = Toolkit.getDefaultToolkit().getImage(applicationLogoURL);

        // The resource name is applicationIcon.gif while the field is just iconImage; this Image
        // is reused further down as the source for smallAboutImage.
        URL iconURL = Images.class.getResource("Images/applicationIcon.gif");
        iconImage = Toolkit.getDefaultToolkit().getImage(iconURL);

        // The Reserve and Aker variants follow the same pattern but stop at the Image stage: no
        // scaling, no icon.
        URL iconReserveURL = Images.class.getResource("Images/applicationIconReserve.gif");
        iconReserveImage = Toolkit.getDefaultToolkit().getImage(iconReserveURL);

        URL iconAkerURL = Images.class.getResource("Images/applicationIconAker.gif");
        iconAkerImage = Toolkit.getDefaultToolkit().getImage(iconAkerURL);

        URL helpAboutURL = Images.class.getResource("Images/helpAbout.jpg");
        helpAboutImage = Toolkit.getDefaultToolkit().getImage(helpAboutURL);

        URL setupTitleURL = Images.class.getResource("Images/setupTitle.gif");
        setupTitleImage = Toolkit.getDefaultToolkit().getImage(setupTitleURL);

        URL closeURL = Images.class.getResource("Images/close.gif");
        closeImage = Toolkit.getDefaultToolkit().getImage(closeURL);

        URL clearURL = Images.class.getResource("Images/clear.gif");
        clearImage = Toolkit.getDefaultToolkit().getImage(clearURL);

        URL clearFilterURL = Images.class.getResource("Images/clearFilter.gif");
        clearFilterImage = Toolkit.getDefaultToolkit().getImage(clearFilterURL);

        URL findURL = Images.class.getResource("Images/find.gif");
        findImage = Toolkit.getDefaultToolkit().getImage(findURL);

        URL saveURL = Images.class.getResource("Images/save.gif");
        saveImage = Toolkit.getDefaultToolkit().getImage(saveURL);

        URL printURL = Images.class.getResource("Images/print.gif");
        printImage = Toolkit.getDefaultToolkit().getImage(printURL);

        URL previewURL = Images.class.getResource("Images/preview.gif");
        previewImage = Toolkit.getDefaultToolkit().getImage(previewURL);

        URL addURL = Images.class.getResource("Images/add.gif");
        addImage = Toolkit.getDefaultToolkit().getImage(addURL);

        URL deleteURL = Images.class.getResource("Images/delete.gif");
        deleteImage = Toolkit.getDefaultToolkit().getImage(deleteURL);

        // The resource here is contents.gif, feeding helpContentsImage and, through it, both
        // contentsIcon and helpContentsIcon.
        URL helpContentsURL = Images.class.getResource("Images/contents.gif");
        helpContentsImage = Toolkit.getDefaultToolkit().getImage(helpContentsURL);

        URL screenHelpURL = Images.class.getResource("Images/screenHelp.gif");
        screenHelpImage = Toolkit.getDefaultToolkit().getImage(screenHelpURL);

        URL excelURL = Images.class.getResource("Images/excel.gif");
        excelImage = Toolkit.getDefaultToolkit().getImage(excelURL);

        URL csvURL = Images.class.getResource("Images/csv.gif");
        csvImage = Toolkit.getDefaultToolkit().getImage(csvURL);

        URL backURL = Images.class.getResource("Images/back.gif");
        backImage = Toolkit.getDefaultToolkit().getImage(backURL);

        URL forwardURL = Images.class.getResource("Images/forward.gif");
        forwardImage = Toolkit.getDefaultToolkit().getImage(forwardURL);

        // The resource is ok.gif while the field is okayImage.
        URL okayURL = Images.class.getResource("Images/ok.gif");
        okayImage = Toolkit.getDefaultToolkit().getImage(okayURL);

        URL cancelURL = Images.class.getResource("Images/cancel.gif");
        cancelImage = Toolkit.getDefaultToolkit().getImage(cancelURL);

        // tabImage comes from menu.gif; this resource name does not follow the field stem.
        URL tabURL = Images.class.getResource("Images/menu.gif");
        tabImage = Toolkit.getDefaultToolkit().getImage(tabURL);

        URL moreURL = Images.class.getResource("Images/more.gif");
        moreImage = Toolkit.getDefaultToolkit().getImage(moreURL);

        URL selectURL = Images.class.getResource("Images/select.gif");
        selectImage = Toolkit.getDefaultToolkit().getImage(selectURL);

        URL modifyURL = Images.class.getResource("Images/modify.gif");
        modifyImage = Toolkit.getDefaultToolkit().getImage(modifyURL);

        URL wordLogoURL = Images.class.getResource("Images/word.gif");
        wordLogoImage = Toolkit.getDefaultToolkit().getImage(wordLogoURL);

        URL emailURL = Images.class.getResource("Images/email.gif");
        emailImage = Toolkit.getDefaultToolkit().getImage(emailURL);

        URL faxURL = Images.class.getResource("Images/fax.gif");
        faxImage = Toolkit.getDefaultToolkit().getImage(faxURL);

        URL openURL = Images.class.getResource("Images/open.gif");
        openImage = Toolkit.getDefaultToolkit().getImage(openURL);

        URL notesURL = Images.class.getResource("Images/notes.gif");
        notesImage = Toolkit.getDefaultToolkit().getImage(notesURL);

        URL webURL = Images.class.getResource("Images/web.gif");
        webImage = Toolkit.getDefaultToolkit().getImage(webURL);

        URL openHelpTopicsURL = Images.class.getResource("Images/openHelpTopics.gif");
        openHelpTopicsImage = Toolkit.getDefaultToolkit().getImage(openHelpTopicsURL);

        URL closedHelpTopicsURL = Images.class.getResource("Images/closedHelpTopics.gif");
        closedHelpTopicsImage = Toolkit.getDefaultToolkit().getImage(closedHelpTopicsURL);

        URL helpTopicURL = Images.class.getResource("Images/helpTopic.gif");
        helpTopicImage = Toolkit.getDefaultToolkit().getImage(helpTopicURL);

        URL licenseURL = Images.class.getResource("Images/license.gif");
        licenseImage = Toolkit.getDefaultToolkit().getImage(licenseURL);

        URL blankURL = Images.class.getResource("Images/blank.gif");
        blankImage = Toolkit.getDefaultToolkit().getImage(blankURL);

        URL searchURL = Images.class.getResource("Images/search.gif");
        searchImage = Toolkit.getDefaultToolkit().getImage(searchURL);

        URL upURL = Images.class.getResource("Images/up.gif");
        upImage = Toolkit.getDefaultToolkit().getImage(upURL);

        URL downURL = Images.class.getResource("Images/down.gif");
        downImage = Toolkit.getDefaultToolkit().getImage(downURL);

        URL firstURL = Images.class.getResource("Images/first.gif");
        firstImage = Toolkit.getDefaultToolkit().getImage(firstURL);

        URL lastURL = Images.class.getResource("Images/last.gif");
        lastImage = Toolkit.getDefaultToolkit().getImage(lastURL);

        URL previousURL = Images.class.getResource("Images/previous.gif");
        previousImage = Toolkit.getDefaultToolkit().getImage(previousURL);

        URL nextURL = Images.class.getResource("Images/next.gif");
        nextImage = Toolkit.getDefaultToolkit().getImage(nextURL);

        URL goURL = Images.class.getResource("Images/go.gif");
        goImage = Toolkit.getDefaultToolkit().getImage(goURL);

        URL chartURL = Images.class.getResource("Images/chart.gif");
        chartImage = Toolkit.getDefaultToolkit().getImage(chartURL);

        // The resource name is all lower case, unlike the camel-case field name.
        URL viewFullScreenURL = Images.class.getResource("Images/viewfullscreen.gif");
        viewFullScreenImage = Toolkit.getDefaultToolkit().getImage(viewFullScreenURL);

        URL databaseURL = Images.class.getResource("Images/database.gif");
        databaseImage = Toolkit.getDefaultToolkit().getImage(databaseURL);

        URL boldURL = Images.class.getResource("Images/bold.gif");
        boldImage = Toolkit.getDefaultToolkit().getImage(boldURL);

        URL italicURL = Images.class.getResource("Images/italic.gif");
        italicImage = Toolkit.getDefaultToolkit().getImage(italicURL);

        URL underlineURL = Images.class.getResource("Images/underline.gif");
        underlineImage = Toolkit.getDefaultToolkit().getImage(underlineURL);

        URL subscriptURL = Images.class.getResource("Images/subscript.gif");
        subscriptImage = Toolkit.getDefaultToolkit().getImage(subscriptURL);

        URL superscriptURL = Images.class.getResource("Images/superscript.gif");
        superscriptImage = Toolkit.getDefaultToolkit().getImage(superscriptURL);

        URL onLightGreenURL = Images.class.getResource("Images/onLightGreen.gif");
        onLightGreenImage = Toolkit.getDefaultToolkit().getImage(onLightGreenURL);

        URL onLightRedURL = Images.class.getResource("Images/onLightRed.gif");
        onLightRedImage = Toolkit.getDefaultToolkit().getImage(onLightRedURL);

        URL offLightURL = Images.class.getResource("Images/offLight.gif");
        offLightImage = Toolkit.getDefaultToolkit().getImage(offLightURL);

        URL cutURL = Images.class.getResource("Images/cut.gif");
        cutImage = Toolkit.getDefaultToolkit().getImage(cutURL);

        URL copyURL = Images.class.getResource("Images/copy.gif");
        copyImage = Toolkit.getDefaultToolkit().getImage(copyURL);

        URL pasteURL = Images.class.getResource("Images/paste.gif");
        pasteImage = Toolkit.getDefaultToolkit().getImage(pasteURL);

        URL checkedURL = Images.class.getResource("Images/checked.gif");
        checkedImage = Toolkit.getDefaultToolkit().getImage(checkedURL);

        URL uncheckedURL = Images.class.getResource("Images/unchecked.gif");
        uncheckedImage = Toolkit.getDefaultToolkit().getImage(uncheckedURL);

        URL folderOpenURL = Images.class.getResource("Images/folderOpen.gif");
        folderOpenImage = Toolkit.getDefaultToolkit().getImage(folderOpenURL);

        URL folderClosedURL = Images.class.getResource("Images/folderClosed.gif");
        folderClosedImage = Toolkit.getDefaultToolkit().getImage(folderClosedURL);

        // This one resource is a JPEG among GIF neighbours, so changing its extension requires
        // changing this string.
        URL calendarURL = Images.class.getResource("Images/calendar.jpg");
        calendarImage = Toolkit.getDefaultToolkit().getImage(calendarURL);

        URL infoURL = Images.class.getResource("Images/info.gif");
        infoImage = Toolkit.getDefaultToolkit().getImage(infoURL);

        URL emailReplyURL = Images.class.getResource("Images/emailReply.gif");
        emailReplyImage = Toolkit.getDefaultToolkit().getImage(emailReplyURL);

        URL emailReplyAllURL = Images.class.getResource("Images/emailReplyAll.gif");
        emailReplyAllImage = Toolkit.getDefaultToolkit().getImage(emailReplyAllURL);

        URL emailForwardURL = Images.class.getResource("Images/emailForward.gif");
        emailForwardImage = Toolkit.getDefaultToolkit().getImage(emailForwardURL);

        // From here the menu images are PNGs; each string must match the file's extension and case
        // exactly.
        URL fileMenuURL = Images.class.getResource("Images/fileMenu.png");
        fileMenuImage = Toolkit.getDefaultToolkit().getImage(fileMenuURL);

        URL editMenuURL = Images.class.getResource("Images/editMenu.png");
        editMenuImage = Toolkit.getDefaultToolkit().getImage(editMenuURL);

        URL viewMenuURL = Images.class.getResource("Images/viewMenu.png");
        viewMenuImage = Toolkit.getDefaultToolkit().getImage(viewMenuURL);

        URL setupMenuURL = Images.class.getResource("Images/setupMenu.png");
        setupMenuImage = Toolkit.getDefaultToolkit().getImage(setupMenuURL);

        URL suppliersMenuURL = Images.class.getResource("Images/suppliersMenu.png");
        suppliersMenuImage = Toolkit.getDefaultToolkit().getImage(suppliersMenuURL);

        URL transportMenuURL = Images.class.getResource("Images/transportMenu.png");
        transportMenuImage = Toolkit.getDefaultToolkit().getImage(transportMenuURL);

        URL warehouseMenuURL = Images.class.getResource("Images/warehouseMenu.png");
        warehouseMenuImage = Toolkit.getDefaultToolkit().getImage(warehouseMenuURL);

        URL customersMenuURL = Images.class.getResource("Images/customersMenu.png");
        customersMenuImage = Toolkit.getDefaultToolkit().getImage(customersMenuURL);

        // POSMenu.png keeps its upper-case prefix; a lower-case name would not match inside a jar.
        URL posMenuURL = Images.class.getResource("Images/POSMenu.png");
        posMenuImage = Toolkit.getDefaultToolkit().getImage(posMenuURL);

        URL reportsMenuURL = Images.class.getResource("Images/reportsMenu.png");
        reportsMenuImage = Toolkit.getDefaultToolkit().getImage(reportsMenuURL);

        URL tasksMenuURL = Images.class.getResource("Images/tasksMenu.png");
        tasksMenuImage = Toolkit.getDefaultToolkit().getImage(tasksMenuURL);

        URL helpMenuURL = Images.class.getResource("Images/helpMenu.png");
        helpMenuImage = Toolkit.getDefaultToolkit().getImage(helpMenuURL);

        // The last file-backed image; after this line every Image field that comes from a resource
        // has been assigned for this call.
        URL undoURL = Images.class.getResource("Images/undo.gif");
        undoImage = Toolkit.getDefaultToolkit().getImage(undoURL);

        // This must come after findImage is assigned; on a first call the field would otherwise
        // still be null and the call would throw NullPointerException. getScaledInstance returns a
        // new Image that is scaled on demand. Because both width and height are given as positive
        // numbers, the aspect ratio is not kept. For example, a 24 by 16 source becomes 12 by 12,
        // shrunk by half horizontally and by 0.75 vertically.
        smallFindImage = findImage.getScaledInstance(12, 12, Image.SCALE_SMOOTH);
        // The same ordering rule applies to iconImage. The result is always 15 by 15 whatever the
        // size of applicationIcon.gif: a 32 by 32 source is scaled by 15/32 in each direction.
        // SCALE_SMOOTH favours quality over speed.
        smallAboutImage = iconImage.getScaledInstance(15, 15, Image.SCALE_SMOOTH);

        //now map images to icons
        titleAxiomBrandsIcon = new ImageIcon(titleAxiomBrandsImage);
        // The ImageIcon(Image) constructor waits on a MediaTracker until the image has finished
        // loading or failed, so the files named above are actually read here, one by one. This
        // makes this phase the slow part of loadImages and is why it has to follow the Image
        // assignments. The order within the block itself does not matter, because each icon
        // depends only on its own Image field.
        titleAxiomReserveIcon = new ImageIcon(titleAxiomReserveImage);
        titleAkerIcon = new ImageIcon(titleAkerImage);
        companyLogoIcon = new ImageIcon(companyLogoImage);
        applicationLogoIcon = new ImageIcon(applicationLogoImage);
        helpAboutIcon = new ImageIcon(helpAboutImage);
        // Waiting for the scaled image here is what drives the deferred scaling of iconImage to 15
        // by 15.
        smallAboutIcon = new ImageIcon(smallAboutImage);
        setupTitleIcon = new ImageIcon(setupTitleImage);
        // contentsIcon and helpContentsIcon (below) both wrap helpContentsImage, so they show the
        // same picture but are two objects.
        contentsIcon = new ImageIcon(helpContentsImage);
        closeIcon = new ImageIcon(closeImage);
        backIcon = new ImageIcon(backImage);
        forwardIcon = new ImageIcon(forwardImage);
        okayIcon = new ImageIcon(okayImage);
        cancelIcon = new ImageIcon(cancelImage);
        tabIcon = new ImageIcon(tabImage);
        moreIcon = new ImageIcon(moreImage);
        clearIcon = new ImageIcon(clearImage);
        clearFilterIcon = new ImageIcon(clearFilterImage);
        findIcon = new ImageIcon(findImage);
        // Waits for and wraps the 12 by 12 scaled copy of findImage, in the same way as
        // smallAboutIcon.
        smallFindIcon = new ImageIcon(smallFindImage);
        saveIcon = new ImageIcon(saveImage);
        addIcon = new ImageIcon(addImage);
        deleteIcon = new ImageIcon(deleteImage);
        helpContentsIcon = new ImageIcon(helpContentsImage);
        screenHelpIcon = new ImageIcon(screenHelpImage);
        printIcon = new ImageIcon(printImage);
        previewIcon = new ImageIcon(previewImage);
        selectIcon = new ImageIcon(selectImage);
        modifyIcon = new ImageIcon(modifyImage);
        wordLogoIcon = new ImageIcon(wordLogoImage);
        excelIcon = new ImageIcon(excelImage);
        csvIcon = new ImageIcon(csvImage);
        emailIcon = new ImageIcon(emailImage);
        faxIcon = new ImageIcon(faxImage);
        openIcon = new ImageIcon(openImage);
        notesIcon = new ImageIcon(notesImage);
        webIcon = new ImageIcon(webImage);
        openHelpTopicsIcon = new ImageIcon(openHelpTopicsImage);
        closedHelpTopicsIcon = new ImageIcon(closedHelpTopicsImage);
        helpTopicIcon = new ImageIcon(helpTopicImage);
        licenseIcon = new ImageIcon(licenseImage);
        blankIcon = new ImageIcon(blankImage);
        searchIcon = new ImageIcon(searchImage);
        upIcon = new ImageIcon(upImage);
        downIcon = new ImageIcon(downImage);
        firstIcon = new ImageIcon(firstImage);
        lastIcon = new ImageIcon(lastImage);
        previousIcon = new ImageIcon(previousImage);
        nextIcon = new ImageIcon(nextImage);
        goIcon = new ImageIcon(goImage);
        chartIcon = new ImageIcon(chartImage);
        viewFullScreenIcon = new ImageIcon(viewFullScreenImage);
        databaseIcon = new ImageIcon(databaseImage);
        boldIcon = new ImageIcon(boldImage);
        italicIcon = new ImageIcon(italicImage);
        underlineIcon = new ImageIcon(underlineImage);
        subscriptIcon = new ImageIcon(subscriptImage);
        superscriptIcon = new ImageIcon(superscriptImage);
        onLightGreenIcon = new ImageIcon(onLightGreenImage);
        onLightRedIcon = new ImageIcon(onLightRedImage);
        offLightIcon = new ImageIcon(offLightImage);
        cutIcon = new ImageIcon(cutImage);
        copyIcon = new ImageIcon(copyImage);
        pasteIcon = new ImageIcon(pasteImage);
        checkedIcon = new ImageIcon(checkedImage);
        uncheckedIcon = new ImageIcon(uncheckedImage);
        folderOpenIcon = new ImageIcon(folderOpenImage);
        folderClosedIcon = new ImageIcon(folderClosedImage);
        calendarIcon = new ImageIcon(calendarImage);
        infoIcon = new ImageIcon(infoImage);
        emailReplyIcon = new ImageIcon(emailReplyImage);
        emailReplyAllIcon = new ImageIcon(emailReplyAllImage);
        emailForwardIcon = new ImageIcon(emailForwardImage);
        // The menu icons wrap the PNG images loaded above, one icon per image, in the same order.
        fileMenuIcon = new ImageIcon(fileMenuImage);
        editMenuIcon = new ImageIcon(editMenuImage);
        viewMenuIcon = new ImageIcon(viewMenuImage);
        setupMenuIcon = new ImageIcon(setupMenuImage);
        suppliersMenuIcon = new ImageIcon(suppliersMenuImage);
        transportMenuIcon = new ImageIcon(transportMenuImage);
        warehouseMenuIcon = new ImageIcon(warehouseMenuImage);
        customersMenuIcon = new ImageIcon(customersMenuImage);
        posMenuIcon = new ImageIcon(posMenuImage);
        reportsMenuIcon = new ImageIcon(reportsMenuImage);
        tasksMenuIcon = new ImageIcon(tasksMenuImage);
        helpMenuIcon = new ImageIcon(helpMenuImage);
        // If the method returns normally, each icon field holds a fresh ImageIcon. A second call
        // replaces every icon field with a new object, while components that stored the earlier
        // icons keep those earlier objects.
        undoIcon = new ImageIcon(undoImage);
    }
}
