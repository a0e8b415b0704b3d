/*
 * Declares named outcome codes, one constant per result of a step: socket setup, sending and
 * receiving, encryption, MD5, file writes and the named command and card-data steps each get
 * success and failure values.
 */
package android.serialport.sample;

/*! 项目-枚举常量
*/
public enum globalEnum
{
    /**
     * ordinal() follows declaration order, so inserting a constant above another shifts the
     * ordinals of every constant after it.
     */
    SocketCreateSuccess,
    SocketCreateFailed,
    SocketConnectSuccess,
    SocketConnectFailed,
    SendMessageSuccess,
    SendMessageFailed,
    ReceiveMessageSuccess,
    ReceiveMessageFailed,
    EncryptSuccess,
    EncryptFailed,
    DecryptSuccess,
    DecryptFailed,
    MD5Success,
    MD5Failed,
    FileWriteSuccess,
    FileWriteFailed,
    /**
     * The GetX codes split failure by cause (BCD, file read) as well as two plain error variants,
     * beside a single success code.
     */
    GetXError,
    GetXError2,
    GetXError_BCDError,
    GetXError_ReadFileError,
    GetXSuccess,
    GetEncSuccess,
    GetDncError,
    GetDncSuccess,
    RegisterSuccess,
    RegisterPNOEmpty,
    Register_MD5_Error,
    Register_GetEnc_Error,
    Register_WriteFile_Error,

    REGISTER_ERROR,
    GetCmdASuccess,
    GetCmdA_XX_X_memcmp_Error,
    GetCmdA_GetX_Error,
    GetCmdA_MD5_Error,
    GetCmdA_GetEnc_Error,
    
    GetCmdC_GetDnc_Error,
    GetCmdC_J_X_memcmp_Error,
    GetCmdC_J_m_glbTestX_memcmp_Error,
    GetCmdC_My_Encrypt_Func_Error,
    GetCmdC_GetEnc_Error,
    GetCmdC_Success,
    
    GetDataBuffer_My_DeEncrypt_Func_Error,
    GetDataBuffer_Validation_Error,
    GetDataBufferSuccess,
    
    GetData_WriteTxt_Error,
    GetData_WritePic_Error,
    GetDataSuccess,
    GetIndentiyCardDataSuccess,
    GetIndentiyCardData_Send_GetPNOCmd_Failed,
    GetIndentiyCardData_Send_CmdA_Failed,
    GetIndentiyCardData_GetCmdC_Failed,
    GetIndentiyCardData_Send_CmdC_Failed,
    GetIndentiyCardData_GetData_Failed,

    /**
     * The upper-case codes form a separate set covering the connection, PNO, synchronisation,
     * card-finding and initialisation steps.
     */
    CONNECT_ERROR, //连接失败
    GET_PNO_ERROR, //获取PNO失败
    GET_PNO_VALIDATE_ERROR, //获取PNO验证失败
    START_SYN_ERROR, //开始同步失败
    M_ERROR,  //发送M失败
    M_VALIDATE_ERROR,  //发送M验证失败
    I_ERROR,  //发送I失败
    I_VALIDATE_ERROR,  //发送I验证失败
    C_ERROR, //发送C失败
    C_VALIDATE_ERROR, //发送C验证失败
    FINDCARD_ERROR, //发送找卡指令失败
    FINDCARD_SUCCESS,
    D_ERROR, //发送D失败
    D_VALIDATE_ERROR, //发送D验证失败
    NOREGIST, //未注册
    INITIAL_ERROR,  //初始化失败
    INITIAL_SUCCESS,
    
    NONE  //空
}
