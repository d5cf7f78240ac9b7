/*
 * Request codes, each held as a public static final int, grouped by numeric range with gaps left
 * between groups. Each value in the class is distinct, so any code maps back to exactly one name.
 * They are compile-time constants, so Java copies their values into every class that reads them,
 * and changing a value needs all such classes recompiled. Codes run from -5 to 9001, with the
 * negative ones at the end of the class.
 */
package inform.common;

// Enumerates types of the client requests to the application server

public class RequestTypes {
  /**
   * Codes 1 to 8 form the first block; 9 is unassigned, so the next block starts at 10.
   */
  public static final int rqGetNodeInfo = 1;
  public static final int rqAddNode = 2;
  public static final int rqDeleteNode = 3;
  public static final int rqModifyNode = 4;
  public static final int rqGetNodeChildrenInfo = 5;
  public static final int rqCopyNode = 6;
  public static final int rqEmptyTrash = 7;
  public static final int rqRestoreNode = 8;

  /**
   * Codes 10 to 28 run without a break; 29 is skipped.
   */
  public static final int rqGetNodeContent = 10;
  public static final int rqSetNodeContent = 11;
  public static final int rqCollectGarbage = 12;
  public static final int rqGetTranslatedNodeContent = 13;
  public static final int rqGetActualConstantsForUser = 14;
  public static final int rqGetInheritedConstantsForUser = 15;
  public static final int rqGetNodesDependency = 16;
  public static final int rqInvokeNodeMethod = 17;
  public static final int rqGetFindNodeByIdent = 18;
  public static final int rqRedistributeACL = 19;
  public static final int rqTestDatabaseConnection = 20;
  public static final int rqGetDatabaseProps = 21;
  /**
   * The _Obsolate suffix is part of the name; the constant still holds 22, so no other constant
   * may take 22 while it exists.
   */
  public static final int rqFindUserNode_Obsolate = 22;
  public static final int rqCheckSystemTables = 23;
  public static final int rqCreatePersonalSession = 24;
  public static final int rqClosePersonalSession = 25;
  public static final int rqDropTable = 26;
  public static final int rqDescribePhysicalTable = 27;
  public static final int rqExecuteStoredProcedure = 28;

  /**
   * Codes 30 to 37; 38 to 44 are not assigned.
   */
  public static final int rqGetRecordContent = 30;
  public static final int rqGetTableRecordsRef = 31;
  public static final int rqCommitRecords = 32;
  public static final int rqGetBlobData = 33;
  public static final int rqGetDistinctValues = 34;
  public static final int rqCheckDeleteRow = 35;
  public static final int rqGetSQLText = 36;
  public static final int rqFindMetatreeNode = 37;

  /**
   * Codes 45 to 48, then 49 is skipped before the block at 50.
   */
  public static final int rqLinksLookupRight = 45;
  public static final int rqLinksLookupLeft = 46;
  public static final int rqMultiLinksLookupLeft = 47;
  public static final int rqLinksLookupHasDataLink = 48;

  /**
   * Codes 50 to 52; 53 to 62 are not assigned.
   */
  public static final int rqStartTransaction = 50;
  public static final int rqCommitTransaction = 51;
  public static final int rqRollbackTransaction = 52;

  /**
   * 63 and 64, then 65 is skipped before 66 to 75 continue in order.
   */
  public static final int rqDownloadTableData = 63;
  public static final int rqUploadTableData = 64;
  public static final int rqDownloadNode = 66;
  public static final int rqUploadNode = 67;
  public static final int rqGetPacketNodesInfo = 68;
  public static final int rqDownloadClient = 69;
  public static final int rqLockNode = 70;
  public static final int rqUnlockNode = 71;
  public static final int rqSendBroadcastMessage = 72;
  public static final int rqGetActiveClientList = 73;
  public static final int rqSetClientStatus = 74;
  public static final int rqSendMessageToUsers = 75;

  /**
   * 76 follows 75 directly, and 77 to 88 continue below without a break.
   */
  public static final int rqFindNodes = 76;

  public static final int rqGetGlobalDependency = 77;
  public static final int rqGetServerInfo = 78;
  public static final int rqTransferTableData = 79;
  public static final int rqExecuteSql = 80;
  public static final int rqGlobalServerVariable = 81;
  public static final int rqCalculateAccessMask = 82;
  public static final int rqExecuteSearch = 83;
  public static final int rqGetReplica = 84;
  public static final int rqGuiStyleOperation = 85;
  public static final int rqGetPhysicalTablesInfo = 86;
  public static final int rqCheckTableStructure = 87;
  public static final int rqGetNodeContentIfModified = 88;
  /**
   * 89 is unassigned; 90 and 91 follow, then 92 is skipped.
   */
  public static final int rqGetUserPermissions = 90;
  public static final int rqRestructureIndices = 91;

  /**
   * 93 to 96 run in order.
   */
  public static final int rqGetNodeHistory = 93;
  public static final int rqRestoreDeletedNode = 94;
  public static final int rqGetLogEntryAttrs = 95;
  public static final int rqGenerateFieldValue = 96;

  /**
   * 97 to 104 continue in order across the next blank-line breaks.
   */
  public static final int rqGetDependentNodes = 97;
  public static final int rqReplaceNodeDependencies = 98;

  public static final int rqExecuteSQLScriptNode = 99;
  public static final int rqGetCachedBlobData = 100;

  public static final int rqGetSqlForView = 101;
  public static final int rqCheckFindNode = 102;
  public static final int rqGetUserNodeInfo = 103;
  public static final int rqSendExchangeMessage = 104;

  /**
   * 105 is skipped, so 106 stands alone.
   */
  public static final int rqChangeUserPassword = 106;

  /**
   * 107 to 128 continue without gaps across the following blocks.
   */
  public static final int rqGetNodeContentVersion = 107;
  public static final int rqAuditImport = 108;

  public static final int rqUpdateHistoryEntries = 109;
  public static final int rqDownloadRenewal = 110;
  public static final int rqGetUserListFor = 111;
  public static final int rqRegistrateAuditEvent = 112;

  public static final int rqFailedReplication = 113;
  public static final int rqTestJDBCDataBaseConnection = 114;
  public static final int rqGetUserNode = 115;
  public static final int rqGetUserStartup = 116;
  public static final int rqTryReadUserNode = 117;
  public static final int rqGetIDTemplate = 118;
  public static final int rqRegistrateReplication = 119;

  public static final int rqGetRecordHistory = 120;
  public static final int rqGetValHistory = 121;

  public static final int rqGetHistoryItem = 122;

  public static final int rqGetNodeChildsByUserAndPerms = 123;
  public static final int rqGetUserAccessRightsHistory = 124;

  public static final int rqTransformToQuery = 125;
  public static final int rqRegSchemeEdit = 126;
  public static final int rqUnregSchemeEdit = 127;
  public static final int rqCheckSchemeEdit = 128;

  /**
   * 129 is skipped; 130 to 139 run in order.
   */
  public static final int rqRevokeRoles = 130;
  public static final int rqQuickDBIndicesCheck = 131;
  public static final int rqGetAuditInfo = 132;
  public static final int rqCheckConstraints = 133;

  public static final int rqSetUserConf = 134;
  public static final int rqSendNotification = 135;
  public static final int rqGetSqlForTable = 136;

  public static final int rqGetConfiguration = 137;
  public static final int rqSetConfiguration = 138;
  public static final int rqCheckAuthentication = 139;

  /**
   * 200 stands alone between 139 and the 500 range.
   */
  public static final int rqGenerateReport = 200;

  /**
   * The 500 range starts at 501, not 500, and runs in order to 513.
   */
  public static final int rqServerTask = 501;
  public static final int rqModifyScheme = 502;
  public static final int rqGetSchemeUpdates = 503;
  public static final int rqGetServerSideTableData = 504;
  public static final int rqGetQuerySqlText = 505;
  public static final int rqExecuteQueryNode = 506;

  public static final int rqGetSchedInfo = 507;
  public static final int rqGetDatabaseDrivers = 508;

  public static final int rqOpenScheme = 509;
  public static final int rqGetSchemeSize = 510;

  public static final int rqExecuteReplication = 511;
  public static final int rqApplyReplica = 512;
  public static final int rqCheckReplicationChanel = 513;
  /**
   * 514 is skipped; 515 follows 513 directly.
   */
  public static final int rqGetLastReplicationSlice = 515;
  /**
   * From 516 the codes run without a gap up to 560, and on through 578.
   */
  public static final int rqGetReplicaNodes = 516;

  public static final int rqSchemeShapesOrderedFormat = 517;

  public static final int rqGetMetadataNodeDifference = 518;
  public static final int rqGetBlobFSNames = 519;
  public static final int rqUploadBlobFile = 520;
  public static final int rqGetUploadBlobFileInfo = 521;
  public static final int rqDownloadBlobFile = 522;
  public static final int rqBlobFSDiagnostics = 523;
  public static final int rqBlobFSCleanup = 524;
  public static final int rqBlobFileSize=525;

  public static final int rqGetBarcode = 526;
  public static final int rqRestoreNodeFromHistory = 527;
  public static final int rqGetBlobHeader=528;
  public static final int rqGetMD5 = 529;
  public static final int rqFindNonImportedTables = 530;
  public static final int rqCheckDatabaseCompatibility = 531;
  public static final int rqSendClientLogs = 532;
  public static final int rqTraceSql = 533;
  public static final int rqDataFilter = 534;
  public static final int rqNonImportedFields = 535;
  public static final int rqDescribePhysicalTableIndices = 536;

  public static final int rqCreateUser = 537;
  public static final int rqModifyUser = 538;
  public static final int rqCheckTableUser = 539;
  public static final int rqGatherTableStats = 540;
  public static final int rqSearchInTree = 541;
  public static final int rqGetRequestMonitor = 542;
  public static final int rqGetRecordRefsCount = 543;
  public static final int rqReplaceRecordRefs = 544;
  public static final int rqTableDirectoryDependencis = 545;

  public static final int rqGetMD5Fields = 546;
  public static final int rqPivotConf = 547;
  public static final int rqResolveDBConf = 548;
  public static final int rqSetDBContentWithDBConf = 549;
  public static final int rqCheckMtdTreeTables = 550;
  public static final int rqGetAuditReplications = 551;
  /**
   * The _Obsolete suffix is part of the name; 552 stays taken, and a separate constant without the
   * suffix uses 554.
   */
  public static final int rqGetMultipleNodeContents_Obsolete = 552;
  public static final int rqGetDirectoryRecordContents = 553;

  public static final int rqGetMultipleNodeContents = 554;
  public static final int rqCheckSpelling = 555;
  public static final int rqGetSpellSuggest = 556;
  public static final int rqGetFonts = 557;
  public static final int rqGetTickets = 558;
  public static final int rqSetEffectiveUser = 559;
  public static final int rqGetMultipleDistinctValues = 560;
  /**
   * Export structure
   */
  public static final int rqExportScheme = 561;
  /**
   * Get metadata structure in sql representation
   */
  public static final int rqSqlRepresentation = 562;

  public static final int rqGetIcons = 563;
  public static final int rqGetAllIconIds = 564;
  public static final int rqValidateLicense = 565;
  /**
   * Import structure
   */
  public static final int rqImportScheme = 566;
  public static final int rqConversionService = 567;
  /**
   * Get help content 
   */
  public static final int rqGetHelpContent = 568;
  /**
   * Temporary lock/unlock user node
   */
  public static final int rqTemporaryLockUserStatus = 569;
  public static final int rqCheckReplicationReceiver = 570;
  
  public static final int rqGetDSLPresentation = 571;
  public static final int rqGetDesignNodeContent = 572;
  public static final int rqSetDslNodeContent = 573;
  
  public static final int rqGetRuntimeNodeContent = 574;
  /**
   * Designer's generate form request
   */
  public static final int rqGenerateFormContent = 575;
  /**
   * Get JSON representation of the passed MS Excel file
   */
  public static final int rqParseExcelBinary = 576;
  
  public static final int rqGetSolutionDataLimits = 577;
  /**
   * List of the valid child nodes for a node
   */
  public static final int rqEnumerateNodeChildren = 578;	
  /**
   * DSL assembly service request
   */
  public static final int rqExportAssembly = 581;
  /**
   * 579 and 580 are left unassigned; this block runs from 581 to 584.
   */
  public static final int rqUploadOverriddenNodes = 582;
  /**
   * Compile java source/jar to assembly server request
   */
  public static final int rqCompileAssembly = 583;
  /**
   * Get presence of the java sourcesFiles/assemblies on the server hard drive
   */
  public static final int rqGetAssembliesState = 584;
  
  /**
   * 0x00000400 equals 1024 in decimal, above the largest sequential code 584 and below 9001, so it
   * overlaps no other constant.
   */
  public static final int rqPing = 0x00000400; // Keep alive

  /**
   * 9001 is the largest code in the class.
   */
  public static final int rqTraceLabel = 9001;
	
  /**
   * Negative codes -1, -3, -4 and -5 sit outside every positive range, and -2 is not assigned, so
   * any lookup keyed by code must accept negative values for these four.
   */
  public static final int rqExecuteScriptDatasource = -1;
  public static final int rqExecuteJob = -3;
  public static final int rqExecuteScriptStatement = -4;
  public static final int rqSaveScriptModifications = -5;

}
