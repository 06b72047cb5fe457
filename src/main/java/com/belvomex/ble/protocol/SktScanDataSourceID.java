/*
 * Maps each named barcode symbology or NFC tag type to the integer data-source code reported as an
 * event's SymbologyID. Constants named as symbologies use 0x0000 to 0x0031, and those named as tag
 * types use 0x0100 to 0x010C. The NFC branch of the BLE protocol reads the code with
 * getDataSource.
 */
package com.belvomex.ble.protocol;

/**
 * Data source identifiers for barcode symbologies and NFC tag types.
 */
public enum SktScanDataSourceID {

    /**
     * Constants are listed out of numeric order, so ordinal() does not match the code; callers
     * must use getDataSource.
     */
    kSktCaptureTagTypeISO15693(0x0103),

    kSktCaptureTagTypeSTMicroElectronicsSR(0x0108),

    kSktCaptureSymbologyUpcE0(0x002B),

    kSktCaptureSymbologyEan128Irregular(0x0015),

    kSktCaptureSymbologyGs1DatabarExpanded(0x001A),

    kSktCaptureSymbologyPdf417(0x0021),

    kSktCaptureSymbologyDutchPost(0x0011),

    kSktCaptureSymbologyCanadaPost(0x0005),

    kSktCaptureSymbologyJapanPost(0x001D),

    kSktCaptureSymbologyDataMatrix(0x0010),

    kSktCaptureSymbologyMatrix2of5(0x001E),

    kSktCaptureTagTypeInsideSecurePicoTag(0x0105),

    kSktCaptureSymbologyEan13(0x0013),

    kSktCaptureNotSpecified(0x0000),

    kSktCaptureSymbologyDotCode(0x0030),

    kSktCaptureSymbologyMsi(0x0020),

    kSktCaptureTagTypeNXPICODE1(0x0104),

    kSktCaptureSymbologyEan8(0x0012),

    kSktCaptureSymbologyPlessey(0x0024),

    kSktCaptureSymbologyUspsIntelligentMail(0x002D),

    kSktCaptureSymbologyEanUccCompositeAB(0x0016),

    /**
     * Sits one past the highest symbology code, DotCode at 0x0030.
     */
    kSktCaptureLastSymbologyID(0x0031),

    kSktCaptureTagTypeASKCTS256BOrCTS512B(0x0109),

    kSktCaptureSymbologyTelepen(0x0028),

    kSktCaptureSymbologyHanXin(0x002F),

    kSktCaptureSymbologyUpcE1(0x002C),

    kSktCaptureSymbologyEan128(0x0014),

    kSktCaptureTagTypeInnovatronRadioProtocol(0x010B),

    kSktCaptureSymbologyQRCode(0x0026),

    kSktCaptureSymbologyDirectPartMarking(0x002E),

    kSktCaptureSymbologyStandard2of5(0x0027),

    kSktCaptureSymbologyBooklandEan(0x0003),

    kSktCaptureSymbologyInterleaved2of5(0x001B),

    kSktCaptureTagTypeThinfilmNFCBarcode(0x0107),

    /**
     * Sits one past the highest tag-type code, 0x010B.
     */
    kSktCaptureTagTypeLastTagType(0x010C),

    kSktCaptureSymbologyCodablockF(0x0009),

    kSktCaptureTagTypeNFCForum(0x010A),

    kSktCaptureSymbologyPlanet(0x0023),

    kSktCaptureSymbologyCodablockA(0x0008),

    kSktCaptureSymbologyEanUccCompositeC(0x0017),

    kSktCaptureTagTypeISO14443TypeB(0x0101),

    kSktCaptureSymbologyPdf417Micro(0x0022),

    kSktCaptureSymbologyGs1DatabarLimited(0x0019),

    kSktCaptureSymbologyAustraliaPost(0x0001),

    kSktCaptureSymbologyCode128(0x000F),

    kSktCaptureSymbologyCode39Trioptic(0x000D),

    kSktCaptureSymbologyPostnet(0x0025),

    kSktCaptureSymbologyCode39(0x000B),

    kSktCaptureSymbologyCode39Extended(0x000C),

    kSktCaptureSymbologyBritishPost(0x0004),

    kSktCaptureTagTypeISO14443TypeA(0x0100),

    kSktCaptureSymbologyIsbt128(0x001C),

    kSktCaptureSymbologyCode11(0x000A),

    kSktCaptureTagTypeInnovisionTopazJewel(0x0106),

    kSktCaptureSymbologyChinese2of5(0x0006),

    kSktCaptureSymbologyAztec(0x0002),

    kSktCaptureSymbologyUpcA(0x002A),

    kSktCaptureSymbologyGs1Databar(0x0018),

    kSktCaptureSymbologyCodabar(0x0007),

    kSktCaptureSymbologyTlc39(0x0029),

    kSktCaptureSymbologyMaxicode(0x001F),

    kSktCaptureTagTypeFelica(0x0102),

    kSktCaptureSymbologyCode93(0x000E);

    /**
     * Holds the code passed to the constructor; no code shown changes it after construction.
     */
    int dataSource;

    SktScanDataSourceID(int dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns the wire code, for example 0x0013 (19) for Ean13.
     */
    public int getDataSource() {
        return dataSource;
    }

}
