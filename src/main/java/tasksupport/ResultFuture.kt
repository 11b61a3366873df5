package tasksupport

import futures.BaseFuture

// A future that its caller completes.
class ResultFuture : BaseFuture()
