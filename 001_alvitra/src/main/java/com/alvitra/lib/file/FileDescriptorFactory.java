/*
 * Validates a file descriptor against its declared file format, normalizes format-specific
 * settings, and prepares each record definition for key matching and formatting. It then creates
 * the format-specific line readers, record readers and record writers, which all share this
 * configured state. init stores the class loader, semantic type cache and reference path manager
 * from the fabric context before it runs validation, so it must be called first. Validation
 * compiles the record key patterns that getRecordDefinition later matches, and attaches the field
 * formatters that readers and writers use. The nested types define listener callbacks, an
 * exception-handling policy and the per-record processing exception.
 */
package com.alvitra.lib.file;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.sdrpath.ReferencePathException;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.mf.admin.FabricContext;

import java.io.InputStream;
import java.io.Writer;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class FileDescriptorFactory {
    private FileDescriptor fileDescriptor;
    private ClassLoader classLoader;
    private SemanticTypeCache typeCache;
    private ReferencePathManager sdrManager;
    /**
     * Starts empty; both setters replace the whole set rather than adding to it.
     */
    private Set<String> observableRecordTypes = new HashSet<>();
    private RecordListener recordListener;
    private Logger logger;
    /**
     * Formatters are built from this during validation, so a replacement only affects formatters
     * if it is set before init.
     */
    private FormatterFactory formatterFactory = new FormatterFactory();
    static {
        // Runs once when the class loads. It registers a semantic type named after
        // FileDescriptor's simple name and mapped to its full class name, unless a type with that
        // name already exists. Any failure is only logged, so loading the class does not fail
        // because of it.
        try {
            if(!TypeFactory.existsSemanticType(FileDescriptor.class.getSimpleName())) {
                SemanticType type = new SemanticType(FileDescriptor.class.getSimpleName(),
                        FileDescriptor.class.getName());
                TypeFactory.addSemanticType(type);
            }
        } catch (Exception e) {
            Trace.logError(FileDescriptorFactory.class, "Unable to add semantic type {}.",
                    FileDescriptor.class.getName());
        }
    }
    /**
     * Must be called before any reader or writer is created, because validateAndInitRecord needs
     * the class loader, type cache and path manager for records based on semantic types. An
     * invalid descriptor makes init throw IllegalArgumentException after the fields are already
     * assigned.
     */
    public void init(FileDescriptor fileDescriptor, ClassLoader classLoader, FabricContext fabricContext) {
        this.fileDescriptor = fileDescriptor;
        this.classLoader = classLoader;
        this.typeCache = fabricContext.getSemanticTypeCache();
        // A new reference path manager is created on each init. It resolves spaths during
        // validation and is exposed through getSdrManager.
        this.sdrManager = fabricContext.getSDRManagerFactory().createManager();
        validateAndInit();
    }

    /**
     * Checks the descriptor as a whole, then validates each record. It changes the descriptor in
     * place (delimiter, quote symbols, compiled regexp pattern), so every later user of the same
     * FileDescriptor object sees these settings.
     */
    public void validateAndInit() {
        if(fileDescriptor.getRecords() == null || fileDescriptor.getRecords().size() == 0) {
            throw new IllegalArgumentException("File descriptor should define at least one record type.");
        }
        // The order check applies only when both bounds are positive, so 0 or -1 on either side
        // skips it. Example: start 10 and end 5 throws, while start 10 and end 0 passes.
        if(fileDescriptor.getStartAtLine() > 0 && fileDescriptor.getEndAtLine() > 0 &&
                fileDescriptor.getEndAtLine() < fileDescriptor.getStartAtLine()) {
            throw new IllegalArgumentException(
                    "End at line should be greater or equals start at line. " +
                            "0 or -1 means last line of the file");
        }
        // CSV, DELIMITED, DELIMITED_REGEXP and POSITIONAL share the single-record checks below;
        // the positional record-type formats need key positions instead.
        switch (fileDescriptor.getFileFormat()) {
            case CSV:
            case DELIMITED:
            case DELIMITED_REGEXP:
            case POSITIONAL:
                // Used only to build the error messages of the shared checks.
                String types = "'" + FileFormat.CSV + "' or '" + FileFormat.DELIMITED + "' or '" + FileFormat.POSITIONAL  + "' or '" + FileFormat.DELIMITED_REGEXP + "'";
                if(fileDescriptor.getRecords().size() != 1) {
                    throw new IllegalArgumentException(
                            "If file descriptor format is " + types
                                    + " it should contain only one record.");
                }
                if(fileDescriptor.hasGroupKey()) {
                    throw new IllegalArgumentException(
                            "If file descriptor format is " + types
                                    + " it should doesn't have group key.");
                }
                // Rejects any record that is not an AbstractRecordTypeDefinition.
                if(fileDescriptor.getRecords().stream().anyMatch(r -> !(r instanceof AbstractRecordTypeDefinition))) {
                    throw new IllegalArgumentException(
                            "If file descriptor format is " + types
                                    + " it should define one record of type RecordTypeDefinition or " +
                                            "UntypedRecordTypeDefinition.");
                }
                // Applies the per-format rules. POSITIONAL has no case here, so it needs nothing
                // beyond the shared checks.
                switch (fileDescriptor.getFileFormat()) {
                case CSV:
                    // These warnings only inform: the lines after them always force a comma
                    // delimiter and a double-quote symbol, whatever was configured.
                    if(fileDescriptor.getDelimiter() != null && !fileDescriptor.getDelimiter().equals("")
                            && !fileDescriptor.getDelimiter().equals(",")) {
                        getLogger().logInfo("WARNING: If file descriptor format is '" + FileFormat.CSV
                                + "' delimiter should be not set or set to comma(,). Setting delimiter to comma.");
                    }
                    if(fileDescriptor.isQuoteSymbolSet()
                            && fileDescriptor.getQuoteSymbol() != '\"') {
                        getLogger().logInfo("WARNING: If file descriptor format is '" + FileFormat.CSV
                                + "' quote symbol should be not set or set to double quotes(\"). Setting quote symbol to double quotes.");
                    }
                    fileDescriptor.setDelimiter(",");
                    fileDescriptor.setQuoteSymbol('\"');
                    break;
                case DELIMITED:
                    // DELIMITED needs an explicit, non-empty delimiter; a null or "" delimiter
                    // throws.
                    if(fileDescriptor.getDelimiter() == null || fileDescriptor.getDelimiter().equals("")) {
                        throw new IllegalArgumentException(
                                "If file descriptor format is '" + FileFormat.DELIMITED
                                        + "' delimiter should be set.");
                    }
                    // A set quote symbol must not occur in the delimiter. Example: delimiter "|"
                    // with quote symbol '|' is rejected, while delimiter ";" with quote '"'
                    // passes.
                    if(fileDescriptor.isQuoteSymbolSet()
                            && fileDescriptor.getDelimiter().indexOf(fileDescriptor.getQuoteSymbol()) != -1) {
                        throw new IllegalArgumentException(
                                "If file descriptor format is '" + FileFormat.DELIMITED
                                        + "' quote symbol cannot be contained in delimiter.");
                    }
                    if(fileDescriptor.isQuoteEscapeSymbolSet()
                            && fileDescriptor.getDelimiter().indexOf(fileDescriptor.getQuoteEscapeSymbol()) != -1) {
                        throw new IllegalArgumentException(
                                "If file descriptor format is '" + FileFormat.DELIMITED
                                        + "' quote escape symbol cannot be contained in delimiter.");
                    }
                    // Only double quote, single quote, space or char 0 are accepted; the error
                    // text treats space and \0 as meaning no quote symbol.
                    switch (fileDescriptor.getQuoteSymbol()) {
                        case '\"':
                        case ' ':
                        case '\'':
                        case (char)0:
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "If file descriptor format is '" + FileFormat.DELIMITED
                                            + "' quote symbol can be set to one or double quote " +
                                            "symbol or to \\0 or to space that means no quote symbol.");
                    }
                    if(!fileDescriptor.isQuoteEscapeSymbolSet()
                            && fileDescriptor.isAllQuoted()) {
                        throw new IllegalArgumentException("All quoted cannot be set to true if quote symbol is not set.");
                    }
                    break;
                case DELIMITED_REGEXP:
                    // Regexp splitting takes the place of delimiter and quoting, so those settings
                    // are cleared. The pattern is compiled once and stored on the descriptor, and
                    // a malformed regexp makes Pattern.compile throw PatternSyntaxException here.
                    fileDescriptor.setDelimiter("");
                    fileDescriptor.setQuoteSymbol((char)0);
                    fileDescriptor.setQuoteEscapeSymbol((char)0);
                    fileDescriptor.setIgnoreInnerQuotes(false);
                    fileDescriptor.setRegexpPattern(Pattern.compile(fileDescriptor.getRegexp()));
                    break;
                }
                break;
            case POSITIONAL_RECORD_TYPE:
            case POSITIONAL_MULTI_RECORD_TYPE:
                // These formats select the record type by a key field, so key positions are
                // required. Positions are 1-based, and start must be at least 1 and not past end.
                // Example: start 3 and end 2 throws, and start 0 throws.
                if(!fileDescriptor.hasKey()) {
                    throw new IllegalArgumentException(
                            "If file descriptor format is '" + FileFormat.POSITIONAL_RECORD_TYPE
                                    + "' or '" + FileFormat.POSITIONAL_MULTI_RECORD_TYPE + "'" +
                                    " key field start/end positions should be specified.");
                } else if(fileDescriptor.getKeyFieldStart() > fileDescriptor.getKeyFieldEnd()
                        || fileDescriptor.getKeyFieldStart() < 1) {
                    throw new IllegalArgumentException(
                            "Invalid key field positions specified. Should be start<=end and start>=1 " +
                                    "or start==end==0(means no key).");
                }
                break;
            // Formats without a case, such as BINARY and BINARY_POSITIONAL, are rejected.
            default:
                throw new IllegalArgumentException(
                        "File format '" + fileDescriptor.getFileFormat()
                                + "' not supported yet.");
        }
        // Per-record validation runs only after all format checks have passed.
        fileDescriptor.getRecords().forEach(this::validateAndInitRecord);
    }

    /**
     * Compiles the record's type key into the pattern that getRecordDefinition matches against.
     * Then, by definition kind, it resolves typed fields through the semantic type's class, builds
     * formatters for untyped fields, or recurses into sub-type groups. Definitions of any other
     * kind only get their key pattern.
     */
    private void validateAndInitRecord(FileDescriptorRecord record) {
        // A null key becomes "", whose compiled pattern accepts only an empty key when used with
        // matches().
        if(record.getTypeKey() == null) {
            record.setTypeKey("");
        }
        Pattern pattern = Pattern.compile(record.getTypeKey());
        record.setKeyPattern(pattern);
        if(record instanceof RecordTypeDefinition) {
            RecordTypeDefinition recordDefinition = (RecordTypeDefinition)record;
            // The record's semantic type must exist in the cache, and its class must be loadable
            // through the stored class loader. Either failure becomes an IllegalArgumentException
            // that names the record.
            SemanticType recordSemanticType = typeCache.lookupSemanticType(recordDefinition.getSemanticType());
            if (recordSemanticType == null) {
                throw new IllegalArgumentException("Semantic type '" + recordDefinition.getSemanticType() + "' for record '" + recordDefinition.getTypeKey() + "' doesn't exist.");
            }
            Class<?> recordSemanticClass = null;
            try {
                recordSemanticClass = classLoader.loadClass(recordSemanticType.getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Class '" + recordSemanticType.getClassName() + "' for semantic type '" + recordSemanticType.getTypeName() + "' for record '" + recordDefinition.getTypeKey() + "' doesn't exist.");
            }
            if (recordDefinition.getFields() != null) {
                for (RecordField field : recordDefinition.getFields()) {
                    // For typed records the field type comes from the spath, so a declared data
                    // type is ignored and only triggers a warning.
                    if(field.getDataType() != null && field.getDataType().length() > 0) {
                        getLogger().logError("WARNING: Record definition '" + recordDefinition.getTypeName() + "' based on semantic type contains record field '" + field.getFieldName() + "' with data type '" + field.getDataType() + "'. This type will not be used.");
                    }
                    // Sub-record keys are compiled the same way but skip the null-to-empty step,
                    // so a null sub-record key makes Pattern.compile throw NullPointerException.
                    if(field instanceof SubRecordField) {
                        ((SubRecordField) field).getSubRecords().values().forEach(subRec -> {
                            Pattern p = Pattern.compile(subRec.getTypeKey());
                            subRec.setKeyPattern(p);
                        });
                    }
                    if (field.getSpaths() != null) {
                        String[] spaths = field.getSpaths();
                        for (String spath : spaths) {
                            Class<?> fieldType = null;
                            try {
                                // Each spath is resolved against the semantic class. A null result
                                // or a ReferencePathException means the path is invalid and is
                                // rethrown as IllegalArgumentException.
                                Class<?> fieldTypeTmp = sdrManager.getTypeAtPath(spath, recordSemanticClass);
                                if (fieldTypeTmp == null) {
                                    throw new IllegalArgumentException("Invalid spath '" + spath + "' for field '" + field.getFieldName() + "' of record '" + recordDefinition.getTypeKey() + "'. Spath doesn't exist in type '" + recordDefinition.getSemanticType() + "'.");
                                }
                                if(fieldType == null) {
                                    fieldType = fieldTypeTmp;
                                }
                                if(field.getFormat() != null && field.getFormat().length() > 0 && fieldType != fieldTypeTmp) {
                                    throw new IllegalArgumentException("If formatter is set for record field, all spath should be reference the same type. But spath '" + spath + "' references to type '" + fieldTypeTmp.getName() + "' and another spath references to type '" + fieldType.getName() + "'. Field '" + field.getFieldName() + "' of record '" + recordDefinition.getTypeKey() + "'.");
                                }
                            } catch (ReferencePathException e) {
                                throw new IllegalArgumentException("Invalid spath '" + spath + "' for field '" + field.getFieldName() + "' of record '" + recordDefinition.getTypeKey() + "'. Cause: " + e.getMessage());
                            }
                            try {
                                // The formatter is built from the resolved field type and the
                                // field's format, with null passed for the data type name. It is
                                // set once per spath, so with several spaths the formatter of the
                                // last one stays on the field.
                                field.setFormatter(formatterFactory.formatterOrDefault(fieldType, null, field.getFormat()));
                            } catch (Exception e) {
                                throw new IllegalArgumentException("Cannot create formatter '" + field.getFormat() + "' for spath '" + spath + "' for field '" + field.getFieldName() + "' of record '" + recordDefinition.getTypeKey() + "'. Cause: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        } else if (record instanceof UntypedRecordTypeDefinition) {
            UntypedRecordTypeDefinition untypedDefinition = (UntypedRecordTypeDefinition)record;
            if (untypedDefinition.getFields() != null) {
                for (RecordField field : untypedDefinition.getFields()) {
                    // Untyped fields must declare a data type, and a field without one throws.
                    // Spaths only trigger a warning, because no semantic type exists to resolve
                    // them.
                    if(field.getDataType() != null && field.getDataType().length() != 0) {
                        if(field.getSpaths() != null && field.getSpaths().length > 0) {
                            getLogger().logInfo("WARNING: Record definition '" + untypedDefinition.getTypeName() + "' is not based on semantic type, but contains record field '" + field.getFieldName() + "' with spathes [" + field.getSpathsString() + "].");
                        }
                        if(field instanceof SubRecordField) {
                            ((SubRecordField) field).getSubRecords().values().forEach(subRec -> {
                                Pattern p = Pattern.compile(subRec.getTypeKey());
                                subRec.setKeyPattern(p);
                            });
                        }
                        try {
                            if(field.getFormat() != null && field.getFormat().length() > 0) {
                                // For date and sqldate fields with a non-empty format, a
                                // Date-based formatter is created using that data type name.
                                if("date".equalsIgnoreCase(field.getDataType())
                                        || "sqldate".equalsIgnoreCase(field.getDataType())) {
                                    field.setFormatter(formatterFactory.formatterOrDefault(Date.class,
                                            field.getDataType(), field.getFormat()));
                                }
                            }
                        } catch (Exception e) {
                            throw new IllegalArgumentException("Cannot create formatter '" + field.getFormat() + "' for field '" + field.getFieldName() + "' of record '" + untypedDefinition.getTypeKey() + "'. Cause: " + e.getMessage());
                        }
                        if(field.getDataType() != null) {
                            try {
                                // The general formatter is built from the data type name and
                                // format; any creation failure is rethrown as
                                // IllegalArgumentException naming the field and record.
                                field.setFormatter(formatterFactory.formatterOrDefault(field.getDataType(), field.getFormat()));
                            } catch (Exception e) {
                                throw new IllegalArgumentException("Cannot create formatter '" + field.getFormat() + "' of type '" + field.getDataType() + "' for field '" + field.getFieldName() + "' of record '" + untypedDefinition.getTypeKey() + "'. Cause: " + e.getMessage());
                            }
                        }
                    } else {
                        throw new IllegalArgumentException("Record definition '" + untypedDefinition.getTypeName() + "' is not based on semantic type but field '" + field.getFieldName() + "' doesn't define data type. Also this field should not define spathes.");
                    }
                }
            }
        } else if(record instanceof RecordSubTypeGroupDefinition) {
            RecordSubTypeGroupDefinition subTypeGroup = (RecordSubTypeGroupDefinition) record;
            // Each sub-type record of the group is validated recursively with the same rules.
            subTypeGroup.getSubTypeRecords().forEach(subRec -> validateAndInitRecord(subRec));
        }
    }

    public FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    public ReferencePathManager getSdrManager() {
        return sdrManager;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public RecordListener getRecordListener() {
        return recordListener;
    }

    public void setObservableRecordType(String recordType) {
        this.observableRecordTypes = new HashSet<>();
        // Replaces the set with this single type, dropping earlier entries.
        this.observableRecordTypes.add(recordType);
    }

    public void setObservableRecordTypes(List<String> recordTypes) {
        // Duplicates in the list collapse into one set entry.
        this.observableRecordTypes = new HashSet<>(recordTypes);
    }

    public HashSet<String> getObservableRecordTypes() {
        // Returns a copy, so changes made by the caller do not reach the factory's set.
        return new HashSet<>(this.observableRecordTypes);
    }

    public SemanticTypeCache getTypeCache() {
        return typeCache;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public FormatterFactory getFormatterFactory() {
        return formatterFactory;
    }

    /**
     * Returns this for chaining. Formatters already built by init keep the factory they were
     * created with.
     */
    public FileDescriptorFactory setFormatterFactory(FormatterFactory formatterFactory) {
        this.formatterFactory = formatterFactory;
        return this;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        // With no logger set, each call builds a new Logger that forwards to Trace. Nothing is
        // cached, so a later setLogger takes effect on the next call.
        if(logger == null) {
            return new Logger() {
                @Override
                public void logDebug(String s) {
                    Trace.logDebug(this, s);
                }

                @Override
                public void logInfo(String s) {
                    Trace.logInfo(this, s);
                }

                @Override
                public void logError(String s) {
                    Trace.logError(this, s);
                }
            };
        }
        return logger;
    }

    /**
     * Always builds a DelimitedFileLinesReader; a null or empty encoding falls back to the
     * descriptor's encoding. Delimited formats get the descriptor's quote, escape, field and line
     * delimiters, positional formats keep the reader's defaults, and other formats throw.
     */
    public FileLinesReader createFileLinesReader(InputStream inputStream, String encoding,
                                                 boolean eofIsEndOfLine) {
        if(encoding == null || encoding.length() == 0) {
            encoding = fileDescriptor.getEncoding();
        }
        DelimitedFileLinesReader fileLinesReader = new DelimitedFileLinesReader(inputStream,
                encoding, eofIsEndOfLine);
        switch (fileDescriptor.getFileFormat()) {
            case CSV:
            case DELIMITED:
            case DELIMITED_REGEXP:
                fileLinesReader.setQuoteSymbol(fileDescriptor.getQuoteSymbol());
                fileLinesReader.setQuoteEscapeSymbol(fileDescriptor.getQuoteEscapeSymbol());
                fileLinesReader.setFieldsDelimiter(fileDescriptor.getDelimiter());
                fileLinesReader.setLinesDelimiter(fileDescriptor.getUnescapedLinesDelimiter());
                break;
            case POSITIONAL:
            case POSITIONAL_RECORD_TYPE:
            case POSITIONAL_MULTI_RECORD_TYPE:
                //do nothing
                break;
            default:
                throw new IllegalArgumentException(
                        "File format '" + fileDescriptor.getFileFormat()
                                + "' not supported yet.");
        }
        return fileLinesReader;
    }



    public FileRecordsReader createFileRecordsReader() {
        // The records reader receives this factory and so can reach its descriptor, listener and
        // observed record types.
        return new FileRecordsReader(this);
    }

    public OneRecordReader createOneRecordReader() {
        // Picks the single-record parser by format: CSV and DELIMITED share the delimited reader,
        // and all three positional formats share one positional reader.
        switch (fileDescriptor.getFileFormat()) {
            case CSV:
            case DELIMITED:
                return new DelimitedOneRecordReader(this);
            case DELIMITED_REGEXP:
                return new DelimitedRegexpOneRecordReader(this);
            case POSITIONAL:
            case POSITIONAL_RECORD_TYPE:
            case POSITIONAL_MULTI_RECORD_TYPE:
                return new PositionalOneRecordReader(this);
            default:
                throw new IllegalArgumentException(
                        "File format '" + fileDescriptor.getFileFormat()
                                + "' not supported yet.");
        }
    }

    public FileRecordsWriter createFileRecordsWriter(Writer writer) {
        return new FileRecordsWriter(this, writer);
    }

    public OneRecordWriter createOneRecordWriter() {
        // Mirrors the reader choice, except DELIMITED_REGEXP, which has no writer and throws.
        switch (fileDescriptor.getFileFormat()) {
            case CSV:
            case DELIMITED:
                return new DelimitedOneRecordWriter(this);
            case DELIMITED_REGEXP:
                throw new IllegalArgumentException(
                        "Writer for '" + fileDescriptor.getFileFormat() + "' is not supported.");
            case POSITIONAL:
            case POSITIONAL_RECORD_TYPE:
            case POSITIONAL_MULTI_RECORD_TYPE:
                return new PositionalOneRecordWriter(this);
            default:
                throw new IllegalArgumentException(
                        "File format '" + fileDescriptor.getFileFormat()
                                + "' not supported yet.");
        }
    }

    /**
     * Finds the definition for a record's key. With no key field configured and a null or empty
     * key, the first record is returned. Otherwise the first record in list order whose compiled
     * pattern matches the whole key wins, so list order decides overlaps. Example: with patterns
     * "H.*" then "HD", the key "HD" returns the first record. A null key with a key field
     * configured, or a key that matches no record, throws with the caller's action.
     */
    FileDescriptorRecord getRecordDefinition(String recordKey,
                                             FileDescriptorProcessingException.RecordAction action) throws FileDescriptorProcessingException {
        if(!fileDescriptor.hasKey() && (recordKey == null || recordKey.length() == 0)) {
            return fileDescriptor.getRecords().get(0);
        }
        if(recordKey == null) {
            throw new FileDescriptorProcessingException("Invalid record key specified.", action);
        }
        else {
            FileDescriptorRecord record = fileDescriptor.getRecords().stream()
                    .filter(r -> r.getKeyPattern().matcher(recordKey).matches())
                    .findFirst().orElse(null);
            if(record == null) {
                throw new FileDescriptorProcessingException("Unknown record with key '" + recordKey + "' specified.", action);
            }
            return record;
        }
    }

    /**
     * Callbacks for delivered records: onRecord gets a parsed record with its definition, and
     * onGroupRecord gets a record with its group key and record type name.
     */
    public interface RecordListener {
        void onRecord(Object record, AbstractRecordTypeDefinition recordType);
        void onGroupRecord(Object record, String groupKey, String recordType);
    }

    /**
     * Lets a caller decide, for each processing exception, whether to rethrow it, stop processing
     * or continue.
     */
    public interface FileDescriptorProcessorExceptionStrategy {
        enum StrategyAction {
            RETHROW,
            STOP,
            CONTINUTE
        }

        StrategyAction onException(FileDescriptorProcessingException e);
    }

    /**
     * Carries a per-record failure together with the action taken on that record. The line text
     * and record number are filled in through setters after construction, and the package-private
     * constructor limits creation to this package.
     */
    public static class FileDescriptorProcessingException extends Exception {
        public enum RecordAction {
            PROCESSED,
            REJECTED,
            SKIPPED
        }
        private RecordAction action;
        private String recordLine;
        /**
         * Stays 0 unless setRecordNumber is called.
         */
        private int recordNumber;
        FileDescriptorProcessingException(String message, RecordAction action) {
            super(message);
            this.action = action;
        }

        public void setRecordLine(String recordLine) {
            this.recordLine = recordLine;
        }

        public void setRecordNumber(int recordNumber) {
            this.recordNumber = recordNumber;
        }

        public String getRecordLine() {
            return recordLine;
        }

        public int getRecordNumber() {
            return recordNumber;
        }

        public RecordAction getAction() {
            return action;
        }

        /**
         * Appends the action to the message: REJECTED and SKIPPED add the record number, and
         * PROCESSED adds nothing. Example: message "Unknown record with key 'Z' specified." with
         * SKIPPED and number 12 gives "Unknown record with key 'Z' specified. Skipping record
         * number 12...".
         */
        public String getMessageForLog() {
            StringBuilder builder = new StringBuilder();
            builder.append(getMessage());
            if(action == RecordAction.REJECTED) {
                builder.append(" Rejecting record number " + this.recordNumber + "...");
            } else if(action == RecordAction.SKIPPED) {
                builder.append(" Skipping record number " + this.recordNumber + "...");
            }
            return builder.toString();
        }
    }
}
