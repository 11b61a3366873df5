package tasks

// A record for the logging service; it is handed on as it is.
class LogRecord
