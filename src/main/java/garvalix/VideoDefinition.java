package garvalix;

/**
 * 视频清晰度
 *
 */
public enum VideoDefinition {
    /**
     * Declared from highest to lowest quality, so ordinal() follows that order.
     */
    QCIDefinition_High, // 高清
    QCIDefinition_Standard, // 标清
    QCIDefinition_Fluent; // 流畅
}
